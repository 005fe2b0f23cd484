/*
 * Builds the main screen: on first creation it themes the toolbar from the theme config, hands the
 * overlay view to the overlay controller and shows the forum list. showSection is the path that
 * swaps the content fragment, used by onCreate, the Up button and every recognised menu item; it
 * sets the section's arguments, the overlay visibility, the toolbar and the title. Fragments call
 * back through the listener methods, which open topics and conversations by their web address with
 * ACTION_VIEW, and through onResumeCallback, which onResume runs after refreshing the menu.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ContextConstants.DisplayMode;
import com.appyet.manager.ThemeConfig;
import com.medical.news.online.R;

import api.ForumHelper;
import app.forum.ForumBrowseHostFragment;
import app.forum.ForumConversationBoxFragment;
import app.forum.ForumTopicFragment;
import app.forum.ForumTopicHostFragment;
import callback.OnResumeCallback;
import model.ForumListItem;
import model.ForumSession;
import util.ThemeUtils;

/**
 * The launcher. It opens the forum module on its forum list; its options menu switches between
 * the forum's sections. Its toolbar and the overlay strip under it float over the content.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {

    public ApplicationContext appContext;
    public long moduleId;
    public OnResumeCallback onResumeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // The single forum module that every section and forum call of this activity works on.
        moduleId = appContext.moduleManager.getForumModuleId();
        setContentView(R.layout.activity_main);

        ThemeConfig themeConfig = appContext.themeManager.getThemeConfig();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(themeConfig.ActionBarBgColor));
        // The toolbar title and overflow icon get a foreground colour derived from the configured
        // background, so they stay readable on it.
        int foregroundColor = ThemeUtils.getForegroundColor(themeConfig.ActionBarBgColor);
        toolbar.setTitleTextColor(foregroundColor);
        toolbar.getOverflowIcon().setTint(foregroundColor);
        setSupportActionBar(toolbar);
        // The controller only holds this view; its later show and hide calls act on it.
        appContext.overlayController.overlay = findViewById(R.id.overlay);

        // On recreation the fragment manager restores the content fragment itself, so adding one
        // again would put a second section on top.
        if (savedInstanceState == null) {
            showSection(R.id.menu_forums, appContext.moduleManager.getModule(moduleId).name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menus follow the sign-in state, which another screen may have changed.
        invalidateOptionsMenu();
        // Holds at most one callback, and a later registration replaces the earlier one; the
        // callback returns early when its fragment is no longer added.
        if (onResumeCallback != null) {
            onResumeCallback.run();
        }
    }

    public void setOnResumeCallback(OnResumeCallback onResumeCallback) {
        this.onResumeCallback = onResumeCallback;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always goes back to the forum list under the module's name; showSection turns the Up
        // arrow off again afterwards.
        if (item.getItemId() == android.R.id.home) {
            return showSection(R.id.menu_forums, appContext.moduleManager.getModule(moduleId).name);
        }
        // Items that showSection does not recognise fall through to the superclass handler.
        return showSection(item.getItemId(), item.getTitle()) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the section of a menu item, under the given title: the forum list, a topic list mode or
     * the conversations.
     */
    public boolean showSection(int itemId, CharSequence title) {
        Fragment fragment;
        Bundle args = new Bundle();
        // ARG_MODULE_ID feeds the topic and conversation fragments; the browse host also gets
        // "ModuleId", the key ForumBrowseFragment and OnResumeCallback read.
        args.putLong("ARG_MODULE_ID", moduleId);
        if (itemId == R.id.menu_forums) {
            fragment = new ForumBrowseHostFragment();
            args.putLong("ModuleId", moduleId);
        } else if (itemId == R.id.menu_conversations) {
            fragment = new ForumConversationBoxFragment();
        } else {
            DisplayMode mode;
            if (itemId == R.id.menu_subscribed) {
                mode = DisplayMode.Subscribed;
            } else if (itemId == R.id.menu_participated) {
                mode = DisplayMode.Participated;
            } else if (itemId == R.id.menu_unread) {
                mode = DisplayMode.Unread;
            } else if (itemId == R.id.menu_timeline) {
                mode = DisplayMode.Timeline;
            } else if (itemId == R.id.menu_started_by) {
                mode = DisplayMode.StartedBy;
            } else if (itemId == R.id.menu_replied_by) {
                mode = DisplayMode.RepliedBy;
            } else {
                // An unrecognised id changes nothing and returns false, so the caller can pass the
                // item on.
                return false;
            }
            fragment = new ForumTopicHostFragment();
            args.putSerializable("ARG_DISPLAY_MODE", mode);
            // The session's user name and id travel with every topic list mode, for the modes that
            // list one user's topics.
            ForumSession session = appContext.forumManager.getSession(moduleId);
            args.putString("ARG_USER_NAME", session.getUserName());
            args.putString("ARG_USER_ID", session.getUserId());
        }
        fragment.setArguments(args);
        // Replacing rather than adding keeps a single section in content_frame; as the primary
        // navigation fragment, the host's own back stack handles Back before the activity does.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .setPrimaryNavigationFragment(fragment).commit();
        // The conversation list is the only section shown without the overlay strip.
        if (itemId == R.id.menu_conversations) {
            appContext.overlayController.hide();
        } else {
            appContext.overlayController.show();
        }
        showToolbar(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle(title);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only request code 8 is forwarded, and only to a conversation box currently in
        // content_frame; all other results stop here.
        if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isToolbarShown() {
        return getSupportActionBar().isShowing();
    }

    /**
     * Hides the toolbar, then runs the given action, if any.
     */
    public void hideToolbar(Runnable then) {
        getSupportActionBar().hide();
        if (then != null) {
            // The action runs right after the hide call, on the calling thread.
            then.run();
        }
    }

    public void showToolbar(Runnable then) {
        getSupportActionBar().show();
        if (then != null) {
            then.run();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /**
     * Opens the selected topic (forumState.currentItem) at its forum web address.
     */
    public static void openTopic(Activity activity, long moduleId, String forumId, String topicId) {
        // Static so ForumSearchActivity, which is not a MainActivity, opens topics the same way;
        // the application context comes from whichever activity is passed.
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The announcement flag and title come from the item stored in forumState, so the caller
        // must set currentItem to the chosen topic first; the ids come from the arguments.
        ForumListItem item = appContext.forumState.currentItem;
        // Example: regular topic 42 in forum 7 gives the module address with its path dropped and
        // forum/7/topic/42 appended; an announcement 42 gives announcement/42.
        String url = ForumHelper.buildShareText(appContext.forumManager.getSession(moduleId), topicId,
                item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        String url = ForumHelper.buildConversationUrl(appContext.forumManager.getSession(moduleId), conversationId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
