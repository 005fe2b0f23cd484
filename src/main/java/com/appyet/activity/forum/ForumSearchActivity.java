/*
 * Hosts one ForumTopicFragment in Search mode, passing along the intent's extras, and opens a
 * chosen topic the way MainActivity does.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ContextConstants.DisplayMode;

import app.forum.ForumTopicFragment;

/**
 * Lists the topics that match ARG_SEARCH_QUERY in the module ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query itself becomes the title; it is null when the extra is missing.
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // After recreation the restored fragment is reused instead of adding a second one.
        if (savedInstanceState == null) {
            // A copy of the extras, so the query and module id reach the fragment while adding the
            // mode leaves the intent unchanged.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
