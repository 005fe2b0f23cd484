package app.forum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;
import model.ForumListItem;
import util.BaseTask;

/**
 * Starts the stand-in forum on its seed and points the app's forum address setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startForum() throws Exception {
        server = new ForumServer(Paths.get("stubs/forum-seed.tsv"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.preferenceManager.preferences.edit().putString("forum_address", server.start()).commit();
    }

    @After
    public void stopForum() {
        server.stop();
    }

    /** Stores credentials as the sign-in screen does, so that the first load logs in with them. */
    protected void storeCredentials(String userName, String password) {
        app.accountManager.saveCredentials(app.forumManager.getSession(1), userName, password);
    }

    /** Starts the app's launcher in touch mode, as on a phone that a finger works. */
    protected MainActivity startMain() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the newest fragment of the type (searched through child managers) to be resumed. */
    protected static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        T[] found = (T[]) new Fragment[1];
        waitUntil(() -> (found[0] = search(manager, type)) != null);
        return found[0];
    }

    private static <T extends Fragment> T search(FragmentManager manager, Class<T> type) {
        T result = null;
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) {
                result = type.cast(fragment);
            }
            T child = search(fragment.getChildFragmentManager(), type);
            if (child != null) {
                result = child;
            }
        }
        return result;
    }

    /** Waits for the topic list to finish its load, then returns its rows' ids (topic or forum). */
    protected static List<String> rows(ForumTopicFragment fragment) {
        waitUntil(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == util.BaseTask.Status.FINISHED);
        List<String> ids = new ArrayList<>();
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            ForumListItem item = fragment.adapter.getItem(i);
            ids.add(item.type == ForumListItem.ItemType.Forum ? "forum" + item.forumId : item.topicId);
        }
        return ids;
    }

    /** Fills a form screen's fields in order and presses its button. */
    protected static void submit(ForumFormActivity form, int buttonId, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextView) form.findViewById(form.fieldIds[i])).setText(values[i]);
        }
        form.findViewById(buttonId).performClick();
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list to its end as a finger would, showing the footer where there is one. */
    protected static void scrollToEnd(ListView list) {
        waitUntil(() -> {
            list.scrollListBy(list.getHeight());
            return list.getLastVisiblePosition() == list.getCount() - 1;
        });
    }

    /**
     * Scrolls to the end, which starts the next page's load, and taps the loading footer as a finger
     * would while a task held on the tasks' one worker keeps that page back; then lets it come.
     */
    protected static void tapFooterWhileLoading(ListView list) {
        CountDownLatch hold = new CountDownLatch(1);
        new BaseTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        try {
            scrollToEnd(list);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View footer = list.getChildAt(list.getChildCount() - 1);
            float x = footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            hold.countDown();
        }
    }

    /** Opens the "Medicine" forum from the forum list and waits for its first page. */
    protected static ForumTopicFragment medicine(MainActivity activity) {
        ForumBrowseFragment root = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        waitUntil(() -> !root.forums.isEmpty());
        click(root.listView, 1);
        ForumTopicFragment topics = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
        rows(topics);
        return topics;
    }

    /** The activity's options menu, once a pending rebuild (posted for the next frame) has run. */
    protected static Menu menu(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).getOptionsMenu();
    }
}
