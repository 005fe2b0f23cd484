/*
 * Converts dp to whole pixels by display density: 10 dp at 1.5 gives 15.
 */
package util;

import android.content.Context;

public class DimensionUtils {

    public static int dpToPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
