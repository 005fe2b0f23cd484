package model;

/**
 * A row of the topic list: a forum (Subscribed mode) or a topic.
 */
public class ForumListItem extends TopicInfo {

    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
