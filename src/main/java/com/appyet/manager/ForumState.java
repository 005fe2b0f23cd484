package com.appyet.manager;

import model.Conversation;
import model.ForumListItem;

/**
 * What the user selected last, for the screen that opens it.
 */
public class ForumState {
    public ForumListItem currentItem;
    public Conversation currentConversation;
}
