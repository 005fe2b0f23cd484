package util;

import android.graphics.Color;

public class ThemeUtils {

    /**
     * The colour to draw on a background of the given colour: white on a dark one, black on a
     * light one.
     */
    public static int getForegroundColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 160 ? Color.WHITE : Color.BLACK;
    }
}
