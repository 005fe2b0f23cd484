/*
 * Exposes theme settings through PreferenceManager: the dark-theme flag, plus the action bar and
 * floating button colours packed into a new ThemeConfig on each call, so editing a returned config
 * leaves later ones unchanged.
 */
package com.appyet.manager;

import com.medical.news.online.R;

public class ThemeManager {
    public final PreferenceManager preferenceManager;

    public ThemeManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    public boolean isDarkTheme() {
        return preferenceManager.isDarkTheme();
    }

    public ThemeConfig getThemeConfig() {
        ThemeConfig config = new ThemeConfig();
        config.ActionBarBgColor = preferenceManager.getString("action_bar_color", R.string.action_bar_color);
        config.FloatActionButtonBgColor = preferenceManager.getString("float_action_button_color", R.string.float_action_button_color);
        return config;
    }
}
