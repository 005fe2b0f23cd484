package util;

import android.util.Log;

/**
 * Writes failures to the log. Callers log and carry on; nothing is rethrown.
 */
public class ErrorLogger {

    public static void log(Throwable t) {
        Log.e("Forum", String.valueOf(t.getMessage()), t);
    }

    public static void logError(Error e) {
        log(e);
    }
}
