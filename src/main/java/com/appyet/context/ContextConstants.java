/*
 * Topic list modes passed as ARG_DISPLAY_MODE, and screen types.
 */
package com.appyet.context;

public class ContextConstants {

    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    public enum ScreenType { FeedArticleView }
}
