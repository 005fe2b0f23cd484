/*
 * Formats a date with the device's short time or date pattern, shown in a time zone the caller
 * gives, and compares two dates by calendar day.
 */
package util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatUtils {

    /**
     * Year and day of year are read in the default time zone, so 23:30 and 00:30 on the next day
     * differ even though they are one hour apart.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar first = Calendar.getInstance();
        Calendar second = Calendar.getInstance();
        first.setTime(a);
        second.setTime(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(DateFormat.getTimeFormat(context), date, timeZone);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(DateFormat.getDateFormat(context), date, timeZone);
    }

    private static String format(java.text.DateFormat format, Date date, TimeZone timeZone) {
        // The zone is set before formatting so the text shows the time in timeZone, not in the
        // device default.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
