/*
 * Reads settings from the context's default SharedPreferences, passing the packaged resource value
 * as the default so that a key never stored falls back to it. ModuleManager and ThemeManager reach
 * both the context and these readers through the public fields.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.medical.news.online.R;

/**
 * The app's settings: each ships in res/values/settings.xml and a stored preference of the same
 * name overrides it.
 */
public class PreferenceManager {
    public final Context context;
    public final SharedPreferences preferences;

    public PreferenceManager(Context context) {
        this.context = context;
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * getInt throws ClassCastException if a value of another type was stored under this key.
     */
    public int getSearchMenuOption() {
        return preferences.getInt("search_menu_option", context.getResources().getInteger(R.integer.search_menu_option));
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", context.getResources().getBoolean(R.bool.dark_theme));
    }

    public String getString(String key, int defaultResId) {
        return preferences.getString(key, context.getString(defaultResId));
    }
}
