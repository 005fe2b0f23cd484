package com.appyet.manager;

import android.view.View;

/**
 * Shows and hides the overlay strip under MainActivity's toolbar.
 */
public class OverlayController {
    public View overlay;

    public void show() {
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }
}
