/*
 * Uses SRC_IN, so the colour fills the icon's opaque pixels and keeps its shape; items without an
 * icon are left alone.
 */
package util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class MenuIconTinter {

    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this drawable its own state, so the filter stays off other drawables
            // loaded from the same resource.
            icon = icon.mutate();
            icon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN));
            item.setIcon(icon);
        }
    }
}
