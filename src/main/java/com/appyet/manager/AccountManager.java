/*
 * Stores each forum module's user name and password in the private "accounts" preferences, keyed
 * by the session's module id. Sign-in writes them, and the forum list load reads them to log in
 * again.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import model.ForumSession;

/**
 * The credentials a user signed in with, kept per forum module.
 */
public class AccountManager {
    public final SharedPreferences preferences;

    public AccountManager(Context context) {
        preferences = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumSession session) {
        // Example: module 3 uses keys user_name_3 and password_3; each getter returns null when
        // nothing was saved.
        return preferences.getString("user_name_" + session.moduleId, null);
    }

    public String getPassword(ForumSession session) {
        return preferences.getString("password_" + session.moduleId, null);
    }

    public void saveCredentials(ForumSession session, String userName, String password) {
        // apply writes to disk in the background, but the in-memory values are readable at once.
        preferences.edit().putString("user_name_" + session.moduleId, userName)
                .putString("password_" + session.moduleId, password).apply();
    }
}
