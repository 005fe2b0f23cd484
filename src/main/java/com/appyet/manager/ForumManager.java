/*
 * Keeps one ForumSession per module and turns each forum request into an XML-RPC call to the
 * session's address, converting the reply maps into ForumInfo, TopicInfo, Conversation and Result
 * objects. getSession creates sessions on demand and marks the one it returns as current; login
 * and isLoggedIn work on that current session, so callers fetch the session first. Sessions hold
 * the login token, account info, config and the cached forum and subscribed-forum lists between
 * calls. Replies that carry a status go through status, which reads the result flag and text.
 */
package com.appyet.manager;

import android.text.TextUtils;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ForumHelper.Result;
import api.ForumHelper.SubscribeResult;
import api.ForumHelper.TopicPage;
import model.Conversation;
import model.ConversationPage;
import model.ForumInfo;
import model.ForumSession;
import model.TopicInfo;

/**
 * Talks to the forum over XML-RPC at the forum module's address. Each method calls the forum
 * method of its own name; calls that act for a user send the session's login token ("" for a
 * guest). Calls block: run them off the main thread.
 */
@SuppressWarnings("unchecked")
public class ForumManager {
    public final ModuleManager moduleManager;
    /**
     * Keyed by module id; entries are never removed here, so a session's token and caches last for
     * the life of this manager.
     */
    public final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    /**
     * The session last asked for, which login and isLoggedIn act on.
     */
    public ForumSession current;

    public ForumManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Synchronized so that two threads asking for a new module cannot create two sessions;
     * example: the first getSession(3) builds a session with module 3's address, and later calls
     * return that same object.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession();
            session.moduleId = moduleId;
            session.address = moduleManager.getModule(moduleId).address;
            sessions.put(moduleId, session);
        }
        // Set on every lookup, including those made inside the other calls, so the module asked
        // for last is the one login uses.
        current = session;
        return session;
    }

    public Object call(ForumSession session, String method, Object... params) throws Exception {
        // A new client is built per call, so the session's current address is used for each
        // request.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(session.address));
        // Up to 15000 ms to connect and 30000 ms to wait for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // Method names get a "forum." prefix, so call(session, "getForums") invokes
        // forum.getForums; server faults and transport errors come back as exceptions.
        return client.execute("forum." + method, params);
    }

    public boolean isLoggedIn() {
        // True only when the current session holds a non-empty token; false before any session has
        // been asked for.
        return current != null && !TextUtils.isEmpty(current.token);
    }

    /**
     * Logs the current session in; without a user name (a guest) nothing is sent.
     */
    public Result login(String username, String password) throws Exception {
        Result result = new Result();
        // A guest gets an unsent, unsuccessful result with no message, and the current token is
        // left unchanged.
        if (TextUtils.isEmpty(username)) {
            return result;
        }
        Map<String, Object> reply = (Map<String, Object>) call(current, "login", username, nonNull(password));
        status(reply, result);
        if (result.success) {
            // The token is kept only on success, so a failed attempt leaves any earlier token in
            // place.
            current.token = (String) reply.get("token");
        }
        return result;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Replaces any earlier config with the raw reply map.
        session.config = (Map<String, Object>) call(session, "loadConfig");
    }

    public void loadAccountInfo(long moduleId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Sends the session's current token, so calling it after login loads the signed-in user's
        // account; ForumBrowseFragment treats a non-null value as already set up.
        session.accountInfo = (Map<String, Object>) call(session, "loadAccountInfo", session.token);
    }

    public List<ForumInfo> getForums(long moduleId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Replaces the cached list that getForum and ForumBrowseFragment.openForum scan.
        session.forums = toForums(call(session, "getForums"));
        return session.forums;
    }

    public ForumInfo getForum(long moduleId, String forumId) {
        // Linear search of the cached list; returns null when no id matches, and getForums must
        // have run first for this module.
        for (ForumInfo forum : getSession(moduleId).forums) {
            if (forum.forumId.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        ForumSession session = getSession(moduleId);
        // A null forum id is sent as an empty string; the mode is passed through unchanged.
        return toTopics(call(session, "getTopics", session.token, nonNull(forumId), page, pageSize, mode));
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumSession session = getSession(moduleId);
        return toTopics(call(session, "getSubscribedTopics", session.token, page, pageSize));
    }

    /**
     * Fetches the subscribed forums, and the forum list they are looked up in, unless cached.
     */
    public void syncSubscribedForums(long moduleId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Cached until clearSubscribedCache; the forum list is fetched again in the same pass,
        // before the subscribed forums.
        if (session.subscribedForums == null) {
            getForums(moduleId);
            session.subscribedForums = toForums(call(session, "getSubscribedForums", session.token));
        }
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // Null until syncSubscribedForums has run, and again after the cache is cleared.
        return getSession(moduleId).subscribedForums;
    }

    public void clearSubscribedCache(long moduleId) {
        getSession(moduleId).subscribedForums = null;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        ForumSession session = getSession(moduleId);
        return toTopics(call(session, "getParticipatedTopics", session.token, page, pageSize, nonNull(userName), nonNull(userId)));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumSession session = getSession(moduleId);
        return toTopics(call(session, "getUnreadTopics", session.token, page, pageSize));
    }

    public List<TopicInfo> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumSession session = getSession(moduleId);
        return toTopics(call(session, "getLatestTopics", session.token, page, pageSize));
    }

    public TopicPage<Void> getUserTopics(long moduleId, String userName, String userId) throws Exception {
        return userPage(moduleId, "getUserTopics", userName, userId);
    }

    public TopicPage<Void> getUserReplies(long moduleId, String userName, String userId) throws Exception {
        return userPage(moduleId, "getUserReplies", userName, userId);
    }

    private TopicPage<Void> userPage(long moduleId, String method, String userName, String userId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Shared by user topics and user replies; only the remote method name differs.
        Map<String, Object> reply = (Map<String, Object>) call(session, method, session.token, nonNull(userName), nonNull(userId));
        TopicPage<Void> page = status(reply, new TopicPage<Void>());
        // The topic list sits under the reply's "topics" key, beside the status fields.
        page.items = toTopics(reply.get("topics"));
        return page;
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        ForumSession session = getSession(moduleId);
        return toTopics(call(session, "searchTopics", session.token, page, pageSize, nonNull(query)));
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Only the status is read; SubscribeResult adds no fields to Result.
        return status(call(session, "subscribeTopic", session.token, topicId), new SubscribeResult());
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        ForumSession session = getSession(moduleId);
        return status(call(session, "unsubscribeTopic", session.token, topicId), new SubscribeResult());
    }

    public TopicPage<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        ForumSession session = getSession(moduleId);
        Map<String, Object> reply = (Map<String, Object>) call(session, "getConversations", session.token, page, pageSize);
        TopicPage<ConversationPage> result = status(reply, new TopicPage<ConversationPage>());
        result.data = new ConversationPage();
        // Each entry becomes a Conversation; its participants are copied into a new map held by
        // the page.
        for (Object item : (Object[]) reply.get("conversations")) {
            Map<String, Object> map = (Map<String, Object>) item;
            Conversation conversation = new Conversation();
            conversation.id = (String) map.get("conv_id");
            conversation.title = (String) map.get("title");
            conversation.authorId = (String) map.get("last_user_id");
            // XML-RPC dateTime values arrive as java.util.Date.
            conversation.date = (Date) map.get("last_conv_time");
            conversation.participants = new HashMap<String, Object>((Map<String, Object>) map.get("participants"));
            result.data.conversations.add(conversation);
        }
        return result;
    }

    public Result newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        ForumSession session = getSession(moduleId);
        // Subject and body are sent as given; a null forum id goes out as an empty string.
        return status(call(session, "newTopic", session.token, nonNull(forumId), subject, body), new Result());
    }

    public Result newConversation(long moduleId, String recipients, String subject, String message) throws Exception {
        ForumSession session = getSession(moduleId);
        return status(call(session, "newConversation", session.token, recipients, subject, message), new Result());
    }

    /**
     * Example: a reply with result true and result_text "ok" gives success true and message "ok";
     * a reply with no result, or any value other than Boolean true, gives success false.
     */
    private static <R extends Result> R status(Object reply, R result) {
        Map<String, Object> map = (Map<String, Object>) reply;
        result.success = Boolean.TRUE.equals(map.get("result"));
        result.message = (String) map.get("result_text");
        return result;
    }

    private static String nonNull(String value) {
        // Base XML-RPC has no null value, so missing strings are sent as empty ones.
        return value == null ? "" : value;
    }

    private static List<ForumInfo> toForums(Object list) {
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        // XML-RPC arrays arrive as Object[], with one struct map per forum.
        for (Object item : (Object[]) list) {
            Map<String, Object> map = (Map<String, Object>) item;
            ForumInfo forum = new ForumInfo();
            forum.forumId = (String) map.get("forum_id");
            forum.parentId = (String) map.get("parent_id");
            forum.name = (String) map.get("name");
            forum.description = (String) map.get("description");
            forum.logoUrl = (String) map.get("logo_url");
            // A missing flag counts as false, since only Boolean.TRUE passes.
            forum.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
            forum.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    private static List<TopicInfo> toTopics(Object list) {
        List<TopicInfo> topics = new ArrayList<TopicInfo>();
        for (Object item : (Object[]) list) {
            Map<String, Object> map = (Map<String, Object>) item;
            TopicInfo topic = new TopicInfo();
            topic.topicId = (String) map.get("topic_id");
            topic.forumId = (String) map.get("forum_id");
            topic.title = (String) map.get("title");
            topic.authorName = (String) map.get("author_name");
            topic.avatarUrl = (String) map.get("icon_url");
            topic.postTime = (Date) map.get("post_time");
            // Counts are cast as delivered; a missing key yields null.
            topic.replyCount = (Integer) map.get("reply_count");
            topic.viewCount = (Integer) map.get("view_count");
            topic.likeCount = (Integer) map.get("like_count");
            topic.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
            topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
            topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(map.get("is_deleted"));
            topic.shortContent = (String) map.get("short_content");
            topics.add(topic);
        }
        return topics;
    }
}
