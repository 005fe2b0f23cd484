/*
 * Robolectric tests of the forum topic list in each of its display modes (subscribed,
 * participated, unread, timeline, started-by, replied-by and a forum's own topics), driven through
 * MainActivity's options menu against the local XML-RPC forum that the base class rebuilds from
 * its seed before every test. The private helpers open a mode and wait for its resumed fragment,
 * pick context-menu items, read a row's subscribe icon, fetch the signed-in user's subscriptions
 * through forumManager, and add forum subscriptions straight into the server's state. Tests that
 * need a signed-in user call storeCredentials before startMain, because the first load is what
 * logs in.
 */
package app.forum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ContextConstants.DisplayMode;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.medical.news.online.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import forumserver.ForumServer;

public class ForumTopicModesTest extends ForumTestBase {

    /**
     * Idling the main looper runs the fragment transaction that the menu click queues; find then
     * waits until the matching fragment is resumed with a view, and returns the one listed last.
     */
    private static ForumTopicFragment open(MainActivity activity, int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
    }

    /**
     * The cast expects the refresh icon to carry a PorterDuffColorFilter; if the icon has no
     * filter, getColor is called on null and the helper throws instead of returning a colour.
     */
    private static int tint(Menu menu) {
        return ((PorterDuffColorFilter) menu.findItem(R.id.menu_refresh).getIcon().getColorFilter()).getColor();
    }

    /**
     * position is a child index among the list's visible views, not an adapter position; the tests
     * pair child 1 with adapter item 0, so child 0 is a view that comes before the first topic.
     * The context menu is read from the latest alert dialog, and index picks its entry (0 toggles
     * the subscription, 1 shares).
     */
    private static void contextItem(ForumTopicFragment fragment, int position, int index) {
        fragment.listView.showContextMenuForChild(fragment.listView.getChildAt(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean iconShown(ForumTopicFragment fragment, int position) {
        return fragment.listView.getChildAt(position).findViewById(R.id.subscribe_icon).getVisibility() == View.VISIBLE;
    }

    /**
     * Exceptions become AssertionError so the helper can be used inside waitUntil's
     * BooleanSupplier, which cannot throw checked exceptions; it lists page 0 of at most 20
     * subscribed topics for session 1.
     */
    private List<String> subscribedTopics() {
        try {
            return app.forumManager.getSubscribedTopics(1, 0, 20).stream().map(t -> t.topicId).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The server's API has no call that subscribes a forum, so the entry is added by reflection;
     * the key "1/forum/<id>" matches what getSubscribedForums looks up for the user whose id is 1.
     */
    @SuppressWarnings("unchecked")
    private void subscribeForum(String forumId) throws Exception {
        Field subs = ForumServer.class.getDeclaredField("subs");
        subs.setAccessible(true);
        ((Set<String>) subs.get(server)).add("1/forum/" + forumId);
    }

    /** Subscribed forums, then topics; a forum row opens its topics or its sub-forums. */
    @Test
    public void subscribedListsForumsFirstAndOpensThem() throws Exception {
        // This is done before startMain so that the very first subscribed load already includes
        // forum 1.
        subscribeForum("1");
        storeCredentials("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment subscribed = open(activity, R.id.menu_subscribed);
        assertEquals(asList("forum1", "forum12", "forum31", "401", "201", "205"), rows(subscribed));

        // Position 3 is the third row, forum31, because position 0 is not a row; a forum row that
        // has topics opens a new topic list in Browse mode.
        click(subscribed.listView, 3);
        ForumTopicFragment forum = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
        assertEquals(DisplayMode.Browse, forum.displayMode);
        assertEquals("31", forum.forumId);
        assertEquals(asList("311"), rows(forum));

        // After going back, the restored list must settle with its progress spinner hidden, not
        // left showing.
        activity.onBackPressed();
        ForumTopicFragment back = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
        rows(back);
        assertEquals(View.GONE, back.getView().findViewById(R.id.progress).getVisibility());
        // Position 1 is forum1, which has sub-forums, so it opens a ForumBrowseFragment scoped to
        // that forum instead of a topic list; the wait expects its two sub-forums to load.
        click(back.listView, 1);
        ForumBrowseFragment subForums = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        assertEquals("1", subForums.forumId);
        assertNotNull(subForums.getView().getBackground());
        waitUntil(() -> subForums.forums.size() == 2);
    }

    /**
     * Participated, Unread and Timeline list their topics; Timeline pages, keeps its rows
     * and pages on after a failed page, takes no tap on its footer, and pages again after a refresh.
     */
    @Test
    public void participatedUnreadAndTimelineListTheirTopics() throws Exception {
        storeCredentials("alice", "secret");
        MainActivity activity = startMain();
        // Participated topics are looked up by the session's user name and id, so the test waits
        // for sign-in to finish first; without it the server finds no user and returns nothing.
        waitUntil(() -> app.forumManager.getSession(1).isSignedIn());
        List<String> participated = rows(open(activity, R.id.menu_participated));
        assertEquals(14, participated.size());
        assertEquals(asList("401", "201", "222"), participated.subList(0, 3));
        assertFalse(participated.contains("202"));

        List<String> unread = rows(open(activity, R.id.menu_unread));
        assertEquals(19, unread.size());
        assertTrue(unread.contains("213"));
        assertFalse(unread.contains("201"));

        ForumTopicFragment timeline = open(activity, R.id.menu_timeline);
        assertEquals(asList("403", "401", "402", "201"), rows(timeline).subList(0, 4));
        // With the server down, scrolling to the end starts the next page's load, which fails with
        // a toast while the rows already shown stay visible and the empty view stays hidden.
        server.stop();
        scrollToEnd(timeline.listView);
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(View.VISIBLE, timeline.listView.getVisibility());
        assertEquals(View.GONE, timeline.emptyView.getVisibility());

        // start() binds a new random port, so the session's address is set directly; the stored
        // preference still holds the old address.
        app.forumManager.getSession(1).address = server.start();
        // The footer is tapped while the page load is held back; the load must still land once,
        // giving page 1 and 33 rows (20 on page 0 plus 13), after which hasMore is false.
        tapFooterWhileLoading(timeline.listView);
        waitUntil(() -> timeline.page == 1);
        assertEquals(33, rows(timeline).size());
        assertFalse(timeline.hasMore);

        // The list is scrolled back to the top first, since the refresh stands for a swipe made
        // there; it resets to a single 20-row page 0, and scrolling again loads page 1 back to 33.
        timeline.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        timeline.onRefresh(); // a swipe at the top
        assertEquals(20, rows(timeline).size());
        scrollToEnd(timeline.listView);
        waitUntil(() -> timeline.page == 1);
        assertEquals(33, rows(timeline).size());
    }

    /** My topics and My replies list the signed-in user's posts in one page. */
    @Test
    public void startedByAndRepliedByListTheUsersPosts() {
        storeCredentials("bob", "hunter2");
        MainActivity activity = startMain();
        waitUntil(() -> app.forumManager.getSession(1).isSignedIn());
        ForumTopicFragment started = open(activity, R.id.menu_started_by);
        List<String> topics = rows(started);
        // Both user lists come back in a single response, so hasMore stays false after the first
        // load.
        assertEquals(12, topics.size());
        assertEquals("403", topics.get(0));
        assertFalse(started.hasMore);

        ForumTopicFragment replied = open(activity, R.id.menu_replied_by);
        assertEquals(asList("401", "201", "203"), rows(replied));
        assertFalse(replied.hasMore);
    }

    /** The forum's failure message (a guest has no user name) is shown. */
    @Test
    public void startedByShowsTheForumsFailureMessage() {
        // No credentials are stored, so the request carries an empty user name and id; the server
        // answers with result false and "User not found", which the fragment shows as a toast and
        // falls back to its empty view.
        ForumTopicFragment started = open(startMain(), R.id.menu_started_by);
        assertEquals(asList(), rows(started));
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, started.emptyView.getVisibility());
    }

    /** Tapping a topic row selects it and opens its forum web address. */
    @Test
    public void tappingATopicOpensItsAddress() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = medicine(activity);
        rows(topics);
        click(topics.listView, 1);
        assertEquals("241", app.forumState.currentItem.topicId);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.forumManager.getSession(1).address.replace("xmlrpc", "announcement/241"), view.getDataString());
    }

    /** The context menu subscribes and unsubscribes the pressed topic, and shares it. */
    @Test
    public void contextMenuTogglesSubscriptionAndShares() {
        storeCredentials("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment timeline = open(activity, R.id.menu_timeline);
        assertEquals("403", rows(timeline).get(0));

        // Topic 403 starts out unsubscribed, so entry 0 subscribes it; both the row's icon and the
        // adapter item must follow.
        contextItem(timeline, 1, 0);
        waitUntil(() -> subscribedTopics().contains("403"));
        assertTrue(iconShown(timeline, 1));
        assertTrue(timeline.adapter.getItem(0).isSubscribed);

        // The same entry on the same row now unsubscribes, leaving only the seed's subscriptions,
        // ordered by latest activity.
        contextItem(timeline, 1, 0);
        waitUntil(() -> !subscribedTopics().contains("403"));
        assertFalse(iconShown(timeline, 1));
        assertFalse(timeline.adapter.getItem(0).isSubscribed);
        assertEquals(asList("401", "201", "205"), subscribedTopics());

        // The dialog's title shows the pressed topic's title. The share goes out as a chooser
        // wrapping ACTION_SEND, whose text is the title, a blank line and the topic's web link.
        contextItem(timeline, 1, 1);
        assertEquals("Open data in research", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Open data in research\n\n" + app.forumManager.getSession(1).address.replace("xmlrpc", "forum/4/topic/403"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A refused subscribe shows the forum's message and flips the row back, an unreachable forum the standard error. */
    @Test
    public void failedSubscribeShowsAToast() {
        storeCredentials("alice", "secret");
        ForumTopicFragment timeline = open(startMain(), R.id.menu_timeline);
        rows(timeline);
        // The server knows no such token, so the subscribe call is refused with "Please sign in"
        // instead of failing to connect.
        app.forumManager.getSession(1).token = "expired";
        contextItem(timeline, 1, 0);
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        // The row is flipped back only after a short delay, so the looper is advanced 100 ms
        // before the row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(timeline.adapter.getItem(0).isSubscribed);
        assertFalse(iconShown(timeline, 1));

        // With the server stopped the call cannot connect at all, and the app shows its own
        // standard error message instead of a message from the forum.
        server.stop();
        contextItem(timeline, 2, 0);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    /** Refresh reloads page 0, clearing the subscribed forums cache; ignored while loading. */
    @Test
    public void refreshReloadsSubscribedFromPageZero() throws Exception {
        storeCredentials("alice", "secret");
        MainActivity activity = startMain();
        assertEquals(asList("forum12", "forum31", "401", "201", "205"), rows(open(activity, R.id.menu_subscribed)));
        // The forum is subscribed after the first load; reopening the mode still shows the old
        // rows, because the subscribed forums are served from a cache.
        subscribeForum("4");
        ForumTopicFragment subscribed = open(activity, R.id.menu_subscribed);
        assertEquals(asList("forum12", "forum31", "401", "201", "205"), rows(subscribed));

        // The menu refresh clears that cache and starts a load; a swipe refresh while it runs must
        // be ignored, which the same loadTask instance shows.
        subscribed.onOptionsItemSelected(menu(activity).findItem(R.id.menu_refresh));
        Object running = subscribed.loadTask;
        subscribed.onRefresh();
        assertSame(running, subscribed.loadTask);
        assertEquals(asList("forum12", "forum31", "forum4", "401", "201", "205"), rows(subscribed));
        assertEquals(0, subscribed.page);

        // Topic 403 is subscribed through the app's manager, and a swipe refresh then lists it
        // first, since it has the latest activity.
        app.forumManager.subscribeTopic(1, "403");
        subscribed.onRefresh();
        assertEquals(asList("forum12", "forum31", "forum4", "403", "401", "201", "205"), rows(subscribed));
    }

    /** Scrolling up hides the toolbar, the overlay and the button; down, or a resume, shows them. */
    @Test
    public void scrollingHidesAndShowsTheBars() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = medicine(activity);
        rows(topics);
        // Calling menu lets the menu rebuild posted for the next frame run, so that toolbar state
        // is settled before the scroll checks.
        menu(activity);
        View overlay = activity.findViewById(R.id.overlay);
        assertFalse(topics.actionButton.isHidden());

        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(topics.actionButton.isHidden());

        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(topics.actionButton.isHidden());

        // Hiding the bars again and blanking the title shows that the resume callback restores
        // both the bars and the title.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        activity.setTitle("");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity); // runs the forum list's OnResumeCallback
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Medical forum", activity.getTitle());
    }

    /** The dark setting picks dark cards and colours; the bar colour picks the icon tint. */
    @Test
    public void themeSettingsPickCardsColoursAndTint() {
        MainActivity light = startMain();
        ForumTopicFragment lightTopics = open(light, R.id.menu_timeline);
        rows(lightTopics);
        assertEquals(R.layout.forum_topic_item_card_light, lightTopics.adapter.layoutResId);
        assertEquals(app.getColor(R.color.white), tint(menu(light)));

        // The settings are read when the activity starts, so a new MainActivity is built after the
        // commit; a white bar then calls for a grey icon tint in place of white.
        app.preferenceManager.preferences.edit().putBoolean("dark_theme", true).putString("action_bar_color", "#FFFFFF").commit();
        MainActivity dark = startMain();
        ForumTopicFragment darkTopics = open(dark, R.id.menu_timeline);
        rows(darkTopics);
        assertEquals(R.layout.forum_topic_item_card_dark, darkTopics.adapter.layoutResId);
        // Child 1 is the first topic row, whose title must use the dark theme's title colour.
        TextView title = darkTopics.listView.getChildAt(1).findViewById(R.id.topictitle);
        assertEquals(app.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        assertEquals(app.getColor(R.color.grey600), tint(menu(dark)));
    }
}
