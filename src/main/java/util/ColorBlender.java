package util;

import android.graphics.Color;

public class ColorBlender {

    /**
     * Blends the colour towards black by the given ratio, 0 keeping it and 1 giving black.
     */
    public static int blend(int color, double ratio) {
        double keep = 1 - ratio;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
