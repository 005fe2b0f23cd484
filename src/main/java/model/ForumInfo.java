/*
 * Plain data record for one listed forum, with its two flags.
 */
package model;

public class ForumInfo {
    public String forumId;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean subOnly;
    public boolean hasNewPost;
}
