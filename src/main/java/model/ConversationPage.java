/*
 * Holds one loaded page of conversations; the list starts empty, never null.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations = new ArrayList<Conversation>();
}
