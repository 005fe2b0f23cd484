/*
 * Shared base for the forum form screens: a subclass's onCreate calls setUpForm with its layout,
 * button and field ids, and implements submit. A button click trims each field in order and stops
 * at the first empty one with a message; otherwise SubmitTask calls submit with the values in the
 * background. Success sets result 1 and closes the screen, while a failure shows the forum's
 * message or the standard error.
 */
package com.appyet.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.medical.news.online.R;

import api.ForumHelper.Result;
import util.BaseTask;
import util.ErrorLogger;

/**
 * A forum form: its button refuses an empty field, else sends the fields to the forum in the
 * background; success returns result 1 and finishes, a failure shows the forum's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Field ids in submit order; values[i] always comes from fieldIds[i].
     */
    public int[] fieldIds;

    public void setUpForm(int layoutResId, int buttonId, int... fieldIds) {
        appContext = (ApplicationContext) getApplicationContext();
        // It is 0 when the starting intent carries no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        this.fieldIds = fieldIds;
        setContentView(layoutResId);
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] values = new String[fieldIds.length];
                for (int i = 0; i < fieldIds.length; i++) {
                    // Trimmed first, so a field holding only spaces counts as empty.
                    values[i] = ((TextView) findViewById(fieldIds[i])).getText().toString().trim();
                    if (TextUtils.isEmpty(values[i])) {
                        Toast.makeText(ForumFormActivity.this, R.string.fill_every_field, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                new SubmitTask().execute(values);
            }
        });
    }

    /**
     * Sends the fields, in the order given to setUpForm; runs off the main thread.
     */
    public abstract Result submit(String[] values) throws Exception;

    public class SubmitTask extends BaseTask<String, Void, Result> {

        @Override
        protected Result doInBackground(String... values) {
            try {
                // Any exception from submit is logged and turned into a null result, which shows
                // the standard error.
                return submit(values);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
