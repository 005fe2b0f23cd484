/*
 * Two-field sign-in form: submit logs in, and on success stores the credentials and loads the
 * account info.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.appyet.manager.ForumManager;
import com.medical.news.online.R;

import api.ForumHelper.Result;
import model.ForumSession;

/**
 * Signs in to the forum module ARG_MODULE_ID; the account manager keeps the credentials for the
 * loads that follow.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.id.sign_in, R.id.username, R.id.password);
    }

    @Override
    public Result submit(String[] values) throws Exception {
        ForumManager forumManager = appContext.forumManager;
        // getSession makes this module's session current, which is the session login logs in and
        // stores the token on.
        ForumSession session = forumManager.getSession(moduleId);
        Result result = forumManager.login(values[0], values[1]);
        if (result.success) {
            // Saved only on success; with account info now loaded, LoadForumsTask later skips its
            // own login for this session.
            appContext.accountManager.saveCredentials(session, values[0], values[1]);
            forumManager.loadAccountInfo(moduleId);
        }
        return result;
    }
}
