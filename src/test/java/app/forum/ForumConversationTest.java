/*
 * Exercises the conversation box opened from MainActivity's menu: the guest message, the signed-in
 * list with paging and refresh, opening one conversation, and sending a new one. Loads run on
 * BaseTask's single worker thread. The helpers therefore wait for the box's loadTask to reach
 * FINISHED, which is set on the main thread only after the result has been handed over.
 */
package app.forum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.medical.news.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import util.BaseTask;

public class ForumConversationTest extends ForumTestBase {

    /**
     * Opens the box from the menu and waits for its first load before returning it.
     */
    private static ForumConversationBoxFragment conversations(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_conversations);
        ForumConversationBoxFragment box = find(activity.getSupportFragmentManager(), ForumConversationBoxFragment.class);
        loaded(box);
        return box;
    }

    /**
     * FINISHED is set after onPostExecute, so the adapter is filled when this returns; a cancelled
     * task also reaches FINISHED, without onPostExecute.
     */
    private static void loaded(ForumConversationBoxFragment box) {
        waitUntil(() -> box.loadTask.getStatus() == BaseTask.Status.FINISHED);
    }

    /** A row's author, time and title, by list position (position 0 is the header). */
    private static String row(ForumConversationBoxFragment box, int position) {
        // The list view's adapter is used, not box.adapter, because only it counts the header row.
        View row = box.listView.getAdapter().getView(position, null, box.listView);
        return text(row, R.id.conversationauthor) + "|" + text(row, R.id.conversationtime) + "|" + text(row, R.id.conversationtitle);
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /** A guest gets the forum's message; alice's list newest first, refresh, a tap opens one, Up goes to Forums. */
    @Test
    public void conversationsListRefreshAndOpen() {
        MainActivity activity = startMain();
        // A guest's load ends with the empty view shown and the forum's own message in a toast.
        assertEquals(View.VISIBLE, conversations(activity).emptyView.getVisibility());
        assertEquals("Please sign in to read your messages", ShadowToast.getTextOfLatestToast());

        storeCredentials("alice", "secret");
        app.forumManager.sessions.clear(); // a restart: the forum list's load logs in with them
        activity = startMain();
        find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        // Waiting for session 1 to sign in keeps the box from loading as a guest.
        waitUntil(() -> app.forumManager.getSession(1).isSignedIn());
        ForumConversationBoxFragment box = conversations(activity);
        // box.adapter counts the 3 conversations without the header. The rows run newest first,
        // and dates other than today show as short dates such as 5/6/26.
        assertEquals(3, box.adapter.getCount());
        assertEquals("alice|5/6/26|Journal club", row(box, 1));
        assertEquals("carol|5/3/26|Clinic hours", row(box, 2));
        assertEquals("bob|5/1/26|Lab results", row(box, 3));

        // Refresh clears the list and sets pageIndex to -1 at once; the reload then brings page 0
        // back with the same 3.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(-1, box.pageIndex);
        assertEquals(0, box.adapter.getCount());
        loaded(box);
        assertEquals(0, box.pageIndex);
        assertEquals(3, box.adapter.getCount());

        // Position 2 is carol's conversation, id 2, which is stored in ForumState before the view
        // intent starts.
        click(box.listView, 2);
        assertEquals("2", app.forumState.currentConversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address replaces xmlrpc in the session address with conversation/2.
        assertEquals(box.user.address.replace("xmlrpc", "conversation/2"), view.getDataString());

        // Up returns to the forum list and clears the up arrow from the action bar.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    /** A later page loads at the end, its footer takes no tap, and a refresh after the last page pages again. */
    @Test
    public void conversationsPageAgainAfterRefresh() throws Exception {
        storeCredentials("alice", "secret");
        MainActivity activity = startMain();
        waitUntil(() -> app.forumManager.getSession(1).isSignedIn());
        // Twenty new conversations fill page 0 with 20 rows and push the 3 older ones to page 1.
        for (int i = 0; i < 20; i++) {
            app.forumManager.newConversation(1, "bob", "Note " + i, "Text");
        }
        ForumConversationBoxFragment box = conversations(activity);
        assertEquals(20, box.adapter.getCount());
        // The footer row is tapped while page 1 loads and must start nothing.
        tapFooterWhileLoading(box.listView);
        assertNull(shadowOf(activity).getNextStartedActivity());
        loaded(box);
        // Page 1 appends the 3 older conversations for 23 in all, and hasMore turns false.
        assertEquals(23, box.adapter.getCount());
        assertFalse(box.hasMore);

        // The list returns to the top and pending main-thread work runs, so the refresh starts
        // from the first row.
        box.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        loaded(box);
        // Refresh goes back to page 0 only, and paging must work again: scrolling to the end
        // brings back all 23.
        assertEquals(20, box.adapter.getCount());
        scrollToEnd(box.listView);
        waitUntil(() -> box.adapter.getCount() == 23);
    }

    /** New conversation asks a guest to sign in; signed in, request 8 refuses empty and unknown, sends, reloads. */
    @Test
    public void newConversationIsSentAndListReloads() {
        MainActivity activity = startMain();
        ForumConversationBoxFragment box = conversations(activity);
        // As a guest, the new-conversation item starts sign-in instead of the form.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class, shadowOf(intent).getIntentClass());
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        submit(signIn, R.id.sign_in, "alice", "secret");
        waitUntil(signIn::isFinishing);

        // Signed in, the item starts the form for a result with request code 8.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        // An empty message body is refused on the device with a toast.
        submit(form, R.id.send, "bob", "Shift swap", "");
        assertEquals(app.getString(R.string.fill_every_field), ShadowToast.getTextOfLatestToast());
        // The unknown recipient is rejected by the forum, so its toast comes after the task, and
        // the form stays open.
        submit(form, R.id.send, "zed", "Shift swap", "Can you cover Friday?");
        waitUntil(() -> "Unknown user: zed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        submit(form, R.id.send, "bob", "Shift swap", "Can you cover Friday?");
        waitUntil(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // Result 1 reloads the box to 4 conversations, the new one first.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        loaded(box);
        assertEquals(4, box.adapter.getCount());
        // The new conversation was sent today, so its row shows a time such as 9:05 PM rather than
        // a date; the pattern allows one or two hour digits and a non-digit suffix.
        assertTrue(row(box, 1), row(box, 1).matches("alice\\|\\d{1,2}:\\d\\d\\D*\\|Shift swap"));
    }
}
