package api;

import android.net.Uri;

import java.util.List;

import model.ForumSession;
import model.TopicInfo;

/**
 * Result types of the forum calls, and the forum's web addresses, which stand beside the
 * module's forum address.
 */
public class ForumHelper {

    public static class Result {
        public boolean success;
        public String message;
    }

    public static class SubscribeResult extends Result {
    }

    public static class TopicPage<T> extends Result {
        public T data;
        public List<TopicInfo> items;
    }

    /**
     * The web address of a topic; an announcement has its own, outside the forum.
     */
    public static String buildShareText(ForumSession session, String topicId, String title, String forumId, boolean isAnnouncement) {
        Uri.Builder builder = webAddress(session);
        if (isAnnouncement) {
            builder.appendPath("announcement");
        } else {
            builder.appendPath("forum").appendPath(forumId).appendPath("topic");
        }
        return builder.appendPath(topicId).build().toString();
    }

    public static String buildConversationUrl(ForumSession session, String conversationId) {
        return webAddress(session).appendPath("conversation").appendPath(conversationId).build().toString();
    }

    private static Uri.Builder webAddress(ForumSession session) {
        return Uri.parse(session.address).buildUpon().path("");
    }
}
