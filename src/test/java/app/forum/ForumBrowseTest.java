/*
 * Browses the forum tree under Robolectric: the root list, a parent's sub-forums, back to the
 * root, then a leaf's topic list across its two pages. A tap or back press swaps the fragment, so
 * each test looks it up again afterwards, and every list is read only after its background load
 * has filled it.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.activity.MainActivity;
import com.appyet.context.ContextConstants.DisplayMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ForumInfo;

public class ForumBrowseTest extends ForumTestBase {

    /**
     * Waits until forums is non-empty, because it fills after a background load, then returns the
     * names in list order.
     */
    private static List<String> names(ForumBrowseFragment fragment) {
        waitUntil(() -> !fragment.forums.isEmpty());
        List<String> names = new ArrayList<>();
        for (ForumInfo forum : fragment.forums) {
            names.add(forum.name);
        }
        return names;
    }

    /** Root forums; a parent opens its sub-forums, a leaf its topics (Browse mode). */
    @Test
    public void forumListOpensSubForumsAndTopics() {
        MainActivity activity = startMain();
        ForumBrowseFragment root = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        assertEquals(Arrays.asList("General", "Medicine", "Help", "Research"), names(root));

        click(root.listView, 0);
        ForumBrowseFragment general = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        assertEquals(Arrays.asList("Introductions", "Off-topic"), names(general));

        // Back must restore the root list, which is then found again as a new fragment.
        activity.onBackPressed();
        root = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        // Called only to wait, so the rebuilt root has loaded before its row is clicked.
        names(root);
        // Row 1 is Medicine, a leaf, so it opens the topics of forum id 2 in Browse mode.
        click(root.listView, 1);
        ForumTopicFragment topics = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
        assertEquals(DisplayMode.Browse, topics.displayMode);
        assertEquals("2", topics.forumId);
        assertFalse(rows(topics).isEmpty());
    }

    /** Page 0 puts announcements, then stickies, before the topics; paging to the end. */
    @Test
    public void topicPagesMergeStickiesAndAnnouncements() {
        MainActivity activity = startMain();
        ForumBrowseFragment root = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
        names(root);
        click(root.listView, 1);
        ForumTopicFragment topics = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
        List<String> page0 = rows(topics);
        // Page 0 starts with announcements 241 and 242, then stickies 231 and 232, then ordinary
        // topics from 201.
        assertEquals(Arrays.asList("241", "242", "231", "232", "201", "223"), page0.subList(0, 6));
        assertFalse(page0.contains("233"));
        assertEquals(24, page0.size());
        // hasMore stays true after page 0, so reaching the end must request page 1.
        assertTrue(topics.hasMore);

        // Scrolling to the end loads page 1. It appends three topics for 27 rows, so hasMore turns
        // false and the loading footer is removed.
        scrollToEnd(topics.listView);
        waitUntil(() -> topics.page == 1);
        List<String> all = rows(topics);
        assertEquals(27, all.size());
        assertEquals(Arrays.asList("203", "206", "202"), all.subList(24, 27));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }
}
