package com.ralvovio.common.utils;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

    /**
     * A duration in seconds as hours:minutes:seconds, e.g. 3725 gives "01:02:05".
     */
    public static String getTime(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Whether the time in milliseconds falls on today's date in the local time zone.
     */
    public static boolean isSameDayMilliSecond(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
