// Stand-in for the forum that the app talks to over XML-RPC: a small working
// replacement serving an in-memory forum loaded from the seed file it is given.
// It is not the real forum software.
package forumserver;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.*;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServer {
  record User(String id, String name, String pw, String icon) {}
  record Forum(String id, String parent, String name, String desc, boolean subOnly) {}
  record Reply(String user, Date time) {}
  record Topic(String id, String forum, String kind, String author, Date time, int views, int likes,
      boolean closed, boolean deleted, String title, String text, List<Reply> replies) {}
  record Conv(String id, String title, Date time, String last, List<String> people) {}

  final Map<String, Boolean> config = new LinkedHashMap<>();
  final Map<String, User> users = new LinkedHashMap<>();
  final List<Forum> forums = new ArrayList<>();
  final List<Topic> topics = new ArrayList<>();
  final List<Conv> convs = new ArrayList<>();
  final Set<String> read = new HashSet<>(), subs = new HashSet<>();
  final Map<String, String> tokens = new HashMap<>();
  WebServer web;

  public ForumServer(Path seed) throws IOException {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    try {
      for (String line : Files.readAllLines(seed)) {
        if (line.isBlank() || line.startsWith("#")) continue;
        String[] f = line.split("\t", -1);
        switch (f[0]) {
          case "config" -> config.put(f[1], Boolean.parseBoolean(f[2]));
          case "user" -> users.put(f[1], new User(f[1], f[2], f[3], dash(f[4])));
          case "forum" -> forums.add(new Forum(f[1], f[2], f[3], f[4], Boolean.parseBoolean(f[5])));
          case "topic" -> topics.add(new Topic(f[1], f[2], dash(f[3]), f[4], df.parse(f[5]),
              Integer.parseInt(f[6]), Integer.parseInt(f[7]), f[8].contains("closed"),
              f[8].contains("deleted"), f[9], f[10], new ArrayList<>()));
          case "reply" -> topic(f[1]).replies.add(new Reply(f[2], df.parse(f[3])));
          case "read" -> read.add(f[1] + "/" + f[2]);
          case "subscribe" -> subs.add(f[1] + "/" + f[2] + "/" + f[3]);
          case "conv" -> convs.add(new Conv(f[1], f[2], df.parse(f[3]), f[4], List.of(f[5].split(","))));
        }
      }
    } catch (java.text.ParseException e) {
      throw new IOException(e);
    }
  }

  public String start() throws Exception {
    web = new WebServer(0, InetAddress.getByName("127.0.0.1")) {
      // Closes the socket at once, not when the listener next wakes, so that calls after a stop are refused.
      @Override
      public synchronized void shutdown() {
        super.shutdown();
        try {
          serverSocket.close();
        } catch (IOException e) {
          log(e);
        }
      }
    };
    Api api = new Api();
    PropertyHandlerMapping m = new PropertyHandlerMapping();
    m.setRequestProcessorFactoryFactory(c -> r -> api);
    m.addHandler("forum", Api.class);
    XmlRpcServer s = web.getXmlRpcServer();
    s.setHandlerMapping(m);
    XmlRpcServerConfigImpl cfg = new XmlRpcServerConfigImpl();
    cfg.setEnabledForExtensions(false);
    s.setConfig(cfg);
    web.start();
    return "http://127.0.0.1:" + web.getPort() + "/xmlrpc";
  }

  public void stop() {
    if (web != null) web.shutdown();
  }

  static String dash(String s) {
    return s.equals("-") ? "" : s;
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Map<String, Object> status(String error, Object... kv) {
    Map<String, Object> m = map(kv);
    m.put("result", error.isEmpty());
    m.put("result_text", error);
    return m;
  }

  static String next(Stream<String> ids) {
    return String.valueOf(ids.filter(s -> s.matches("\\d+")).mapToLong(Long::parseLong).max().orElse(0) + 1);
  }

  Topic topic(String id) {
    return topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
  }

  User user(String name, String id) {
    if (!id.isEmpty()) return users.get(id);
    return users.values().stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
  }

  String need(String token) throws XmlRpcException {
    String u = tokens.get(token);
    if (u == null) throw new XmlRpcException("Please sign in");
    return u;
  }

  Date last(Topic t) {
    Date d = t.time;
    for (Reply r : t.replies) if (r.time.after(d)) d = r.time;
    return d;
  }

  boolean unread(String u, Topic t) {
    return u != null && !read.contains(u + "/" + t.id);
  }

  boolean replied(Topic t, String u) {
    return t.replies.stream().anyMatch(r -> r.user.equals(u));
  }

  Object[] list(String u, Predicate<Topic> p, int page, int size) {
    return topics.stream().filter(p).sorted(Comparator.comparing(this::last).reversed())
        .skip((long) page * size).limit(size).map(t -> {
          User a = users.get(t.author);
          return map("topic_id", t.id, "forum_id", t.forum, "title", t.title, "author_id", t.author,
              "author_name", a.name, "icon_url", a.icon, "post_time", last(t),
              "reply_count", t.replies.size(), "view_count", t.views, "like_count", t.likes,
              "new_post", unread(u, t), "is_subscribed", u != null && subs.contains(u + "/topic/" + t.id),
              "is_closed", t.closed, "is_deleted", t.deleted, "short_content", t.text);
        }).toArray();
  }

  Map<String, Object> forum(Forum f, String u) {
    return map("forum_id", f.id, "parent_id", f.parent, "name", f.name, "description", f.desc,
        "logo_url", "", "sub_only", f.subOnly,
        "new_post", topics.stream().anyMatch(t -> t.forum.equals(f.id) && unread(u, t)));
  }

  public class Api {
    public synchronized Map<String, Object> loadConfig() {
      return new HashMap<>(config);
    }

    public synchronized Map<String, Object> login(String username, String password) {
      for (User u : users.values()) {
        if (u.name.equals(username) && u.pw.equals(password)) {
          String token = UUID.randomUUID().toString();
          tokens.put(token, u.id);
          return status("", "token", token, "user_id", u.id, "username", u.name);
        }
      }
      return status("Incorrect user name or password", "token", "", "user_id", "", "username", "");
    }

    public synchronized Map<String, Object> loadAccountInfo(String token) {
      User u = users.get(tokens.get(token));
      return u == null ? map("user_id", "", "username", "", "icon_url", "")
          : map("user_id", u.id, "username", u.name, "icon_url", u.icon);
    }

    public synchronized Object[] getForums() {
      return forums.stream().map(f -> forum(f, null)).toArray();
    }

    public synchronized Object[] getTopics(String token, String forumId, int page, int pageSize, String mode) {
      return list(tokens.get(token), t -> t.forum.equals(forumId) && t.kind.equals(mode), page, pageSize);
    }

    public synchronized Object[] getSubscribedTopics(String token, int page, int pageSize) throws XmlRpcException {
      String u = need(token);
      return list(u, t -> subs.contains(u + "/topic/" + t.id), page, pageSize);
    }

    public synchronized Object[] getSubscribedForums(String token) throws XmlRpcException {
      String u = need(token);
      return forums.stream().filter(f -> subs.contains(u + "/forum/" + f.id)).map(f -> forum(f, u)).toArray();
    }

    public synchronized Object[] getParticipatedTopics(String token, int page, int pageSize, String userName, String userId) {
      User x = user(userName, userId);
      return list(tokens.get(token), t -> x != null && (t.author.equals(x.id) || replied(t, x.id)), page, pageSize);
    }

    public synchronized Object[] getUnreadTopics(String token, int page, int pageSize) throws XmlRpcException {
      String u = need(token);
      return list(u, t -> !t.deleted && unread(u, t), page, pageSize);
    }

    public synchronized Object[] getLatestTopics(String token, int page, int pageSize) {
      return list(tokens.get(token), t -> !t.deleted, page, pageSize);
    }

    public synchronized Map<String, Object> getUserTopics(String token, String userName, String userId) {
      return byUser(token, userName, userId, false);
    }

    public synchronized Map<String, Object> getUserReplies(String token, String userName, String userId) {
      return byUser(token, userName, userId, true);
    }

    private Map<String, Object> byUser(String token, String userName, String userId, boolean replies) {
      User x = user(userName, userId);
      if (x == null) return status("User not found", "topics", new Object[0]);
      return status("", "topics", list(tokens.get(token), t -> replies ? replied(t, x.id) : t.author.equals(x.id), 0, 50));
    }

    public synchronized Object[] searchTopics(String token, int page, int pageSize, String query) throws XmlRpcException {
      String u = tokens.get(token), q = query.toLowerCase(Locale.ROOT);
      if (u == null && !config.getOrDefault("guest_search", false)) throw new XmlRpcException("Please sign in");
      return list(u, t -> !t.deleted && (t.title.toLowerCase(Locale.ROOT).contains(q)
          || t.text.toLowerCase(Locale.ROOT).contains(q)), page, pageSize);
    }

    public synchronized Map<String, Object> subscribeTopic(String token, String topicId) {
      return subscribe(token, topicId, true);
    }

    public synchronized Map<String, Object> unsubscribeTopic(String token, String topicId) {
      return subscribe(token, topicId, false);
    }

    private Map<String, Object> subscribe(String token, String topicId, boolean on) {
      String u = tokens.get(token);
      if (u == null) return status("Please sign in");
      if (topic(topicId) == null) return status("Topic not found");
      if (on) subs.add(u + "/topic/" + topicId); else subs.remove(u + "/topic/" + topicId);
      return status("");
    }

    public synchronized Map<String, Object> getConversations(String token, int page, int pageSize) {
      String u = tokens.get(token);
      if (u == null) return status("Please sign in to read your messages", "conversations", new Object[0]);
      return status("", "conversations", convs.stream().filter(c -> c.people.contains(u))
          .sorted(Comparator.comparing(Conv::time).reversed()).skip((long) page * pageSize).limit(pageSize)
          .map(c -> {
            Map<String, Object> p = new HashMap<>();
            for (String id : c.people) {
              User x = users.get(id);
              p.put(id, map("username", x.name.getBytes(StandardCharsets.UTF_8), "icon_url", x.icon));
            }
            return map("conv_id", c.id, "title", c.title, "last_user_id", c.last, "last_conv_time", c.time,
                "participants", p);
          }).toArray());
    }

    public synchronized Map<String, Object> newTopic(String token, String forumId, String subject, String body) {
      String u = tokens.get(token);
      if (u == null) return status("Please sign in", "topic_id", "");
      Forum f = forums.stream().filter(x -> x.id.equals(forumId)).findFirst().orElse(null);
      if (f == null) return status("Forum not found", "topic_id", "");
      if (f.subOnly) return status("Topics cannot be posted in this forum", "topic_id", "");
      String id = next(topics.stream().map(Topic::id));
      topics.add(new Topic(id, forumId, "", u, new Date(), 0, 0, false, false, subject, body, new ArrayList<>()));
      return status("", "topic_id", id);
    }

    public synchronized Map<String, Object> newConversation(String token, String recipients, String subject, String message) {
      String u = tokens.get(token);
      if (u == null) return status("Please sign in", "conv_id", "");
      List<String> people = new ArrayList<>(List.of(u));
      for (String n : recipients.split(",")) {
        User x = user(n.trim(), "");
        if (x == null) return status("Unknown user: " + n.trim(), "conv_id", "");
        if (!people.contains(x.id)) people.add(x.id);
      }
      String id = next(convs.stream().map(Conv::id));
      convs.add(new Conv(id, subject, new Date(), u, people));
      return status("", "conv_id", id);
    }
  }
}
