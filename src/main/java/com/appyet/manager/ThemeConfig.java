/*
 * Carries two colour strings, which ThemeManager.getThemeConfig fills from the settings.
 */
package com.appyet.manager;

public class ThemeConfig {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
}
