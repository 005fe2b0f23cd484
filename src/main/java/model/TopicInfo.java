/*
 * Plain data record for one topic row, holding display fields, state flags and permission flags;
 * ForumListItem extends it so that forum rows can share it.
 */
package model;

import java.util.Date;

public class TopicInfo {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String altAuthorName;
    public String fallbackAuthorName;
    public int likeCount;
    public Date postTime;
    public Date altPostTime;
    public String shortContent;
    public String avatarUrl;
    public boolean isSubscribed;
    public boolean isApproved;
    /**
     * Like every boolean here, the can* flags stay false until set.
     */
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean isMoved;
}
