/*
 * Holds the screen last set; it is null until setCurrentScreen is first called.
 */
package com.appyet.manager;

import com.appyet.context.ContextConstants.ScreenType;

public class ScreenTracker {
    public ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }
}
