/*
 * Two-field form that posts its subject and body through ForumManager.newTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.medical.news.online.R;

import api.ForumHelper.Result;

/**
 * Posts a new topic to the forum ARG_FORUM_ID of the module ARG_MODULE_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_topic, R.id.post, R.id.subject, R.id.body);
    }

    @Override
    public Result submit(String[] values) throws Exception {
        // The forum id is read from the intent at submit time; a null id becomes an empty string
        // inside newTopic.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
