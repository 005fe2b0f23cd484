/*
 * Drives MainActivity and the forum's sign-in, new-topic and search activities under Robolectric.
 * Each child activity is built by hand from the intent its parent started, and then the parent's
 * state is checked. Results from background loads are awaited with waitUntil rather than asserted
 * at once.
 */
package app.forum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ContextConstants.DisplayMode;
import com.medical.news.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumAccountTest extends ForumTestBase {

    /** A guest's new thread asks to sign in (empty, wrong, right); menus and later loads follow. */
    @Test
    public void signInStoresCredentialsForMenusAndLaterLoads() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ForumTopicFragment topics = medicine(main.get());
        // The menu is rebuilt on the next line so the search item follows the changed flag.
        topics.user.config.put("guest_search", false); // as on a forum without guest search
        main.get().invalidateOptionsMenu();
        assertFalse(menu(main.get()).findItem(R.id.menu_search).isVisible());
        // As a guest, the action button starts sign-in instead of the new-thread form.
        topics.actionButton.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class, shadowOf(intent).getIntentClass());
        // Pausing main while sign-in is in front lets the later resume stand for a return to it.
        main.pause();
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // A blank password is refused on the device with a toast, before any request.
        submit(signIn, R.id.sign_in, "alice", " ");
        assertEquals(app.getString(R.string.fill_every_field), ShadowToast.getTextOfLatestToast());
        submit(signIn, R.id.sign_in, "alice", "wrong");
        // A wrong password is rejected by the forum, so its toast arrives only after the
        // background task, and the screen stays open for another try.
        waitUntil(() -> "Incorrect user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
        submit(signIn, R.id.sign_in, "alice", "secret");
        waitUntil(signIn::isFinishing);
        // The account name is read from the same session object the topic fragment holds.
        assertEquals("alice", app.accountManager.getUserName(topics.user));

        // After resume, the signed-in user sees both new thread and search, even though
        // guest_search is still false.
        main.resume();
        Menu menu = menu(main.get());
        assertTrue(menu.findItem(R.id.menu_new_thread).isVisible() && menu.findItem(R.id.menu_search).isVisible());
        shadowOf(main.get()).clickMenuItem(R.id.menu_new_thread);
        // Signed in, the same item opens the new-topic form for a result instead of sign-in.
        assertEquals(ForumNewTopicActivity.class, shadowOf(shadowOf(main.get()).getNextStartedActivityForResult().intent).getIntentClass());

        app.forumManager.sessions.clear(); // a fresh start: only the stored credentials are left
        // Rebuilding the session from the stored credentials alone must sign alice in again.
        assertEquals("alice", medicine(startMain()).user.getUserName());
    }

    /** Signed in, new thread (request 4) refuses an empty subject, posts, and result 1 reloads page 0. */
    @Test
    public void newThreadPostsTopicAndReloadsList() {
        // With credentials stored before start, the new-thread item opens the form straight away.
        storeCredentials("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment topics = medicine(activity);
        // The fragment's handler is called directly instead of clicking through the activity.
        topics.onOptionsItemSelected(menu(activity).findItem(R.id.menu_new_thread));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        // An empty subject is refused on the device before anything is posted.
        submit(form, R.id.post, "", "Clinics open.");
        assertEquals(app.getString(R.string.fill_every_field), ShadowToast.getTextOfLatestToast());
        submit(form, R.id.post, "Measles vaccine drive", "Clinics open.");
        waitUntil(form::isFinishing);
        // Result code 1 is the value the list treats as a successful post.
        assertEquals(1, shadowOf(form).getResultCode());

        // Delivering result 1 reloads from page 0. The announcements and stickies stay first, and
        // the new topic appears at index 4, right after them.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        assertEquals(Arrays.asList("241", "242", "231", "232"), rows(topics).subList(0, 4));
        assertEquals(0, topics.page);
        assertEquals("Measles vaccine drive", topics.adapter.getItem(4).title);
    }

    /** The search item submits to ForumSearchActivity, which lists the matches; a tap opens one. */
    @Test
    public void searchListsMatchesAndOpensTopic() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = medicine(activity);
        // Here guest_search keeps the value the forum reports, so the guest sees search.
        assertTrue(menu(activity).findItem(R.id.menu_search).isVisible());
        // Submitting (second argument true) starts ForumSearchActivity with the module id and the
        // query as extras.
        topics.searchView.setQuery("vaccine", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class, shadowOf(intent).getIntentClass());
        assertEquals(activity.moduleId, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("vaccine", intent.getStringExtra("ARG_SEARCH_QUERY"));

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment results = find(search.getSupportFragmentManager(), ForumTopicFragment.class);
        assertEquals(DisplayMode.Search, results.displayMode);
        assertEquals(Arrays.asList("402", "205"), rows(results));
        // Position 1 must open 402, the first match, so list positions run one ahead of rows().
        click(results.listView, 1);
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The topic's address comes from the session address with xmlrpc replaced: .../xmlrpc
        // becomes .../forum/4/topic/402.
        assertEquals(topics.user.address.replace("xmlrpc", "forum/4/topic/402"), view.getDataString());
    }
}
