/*
 * Three-field form whose values go, in field order, to ForumManager.newConversation for the module
 * ARG_MODULE_ID.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.medical.news.online.R;

import api.ForumHelper.Result;

/**
 * Starts a conversation with the given recipients (user names, comma separated).
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_conversation, R.id.send, R.id.recipients, R.id.subject, R.id.message);
    }

    @Override
    public Result submit(String[] values) throws Exception {
        // values[0] is recipients, values[1] the subject and values[2] the message, matching the
        // field order given to setUpForm.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
