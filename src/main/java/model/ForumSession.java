package model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the app holds of one forum module: its address, the login token, the forum's config
 * flags, the signed-in account and the forum list.
 */
public class ForumSession {
    public long moduleId;
    public String address;
    public String token = "";
    public Map<String, Object> config;
    public Map<String, Object> accountInfo;
    public List<ForumInfo> forums = new ArrayList<ForumInfo>();
    public List<ForumInfo> subscribedForums;

    public boolean isSignedIn() {
        return !TextUtils.isEmpty(getUserId());
    }

    public boolean isUnreadSupported() {
        return flag("can_unread");
    }

    public boolean isGuestSearchAllowed() {
        return flag("guest_search");
    }

    public String getUserName() {
        return accountInfo == null ? null : (String) accountInfo.get("username");
    }

    public String getUserId() {
        return accountInfo == null ? null : (String) accountInfo.get("user_id");
    }

    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
