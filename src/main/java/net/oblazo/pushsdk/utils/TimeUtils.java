package net.oblazo.pushsdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * Gets UTC time in millis
     */
    public static long getLocalTime()
    {
        // The zone does not change the epoch millis returned; it only matters for calendar fields.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return calendar.getTimeInMillis();
    }

    /**
     * Returns current hour.
     *
     * @return the current hour of the day in UTC.
     */
    public static int getCurrentHour()
    {
        // UTC hour 0 to 23, not the device's local hour.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Gets the absolute difference between UTC time and millis param
     */
    public static long getTimeFromToday(long millisFromDate)
    {
        long local = getLocalTime();

        // Past and future timestamps give the same positive distance.
        if (local>millisFromDate) return  local - millisFromDate;
        return millisFromDate - local;
    }

    /**
     * Checks if the difference between times is more than 'minDirefence' param
     */
    public static boolean checkTimeDiference(long millisFromDate,long minDirefence)
    {
        long timeDif = getTimeFromToday(millisFromDate);
        // A difference exactly equal to the minimum returns false.
        if (timeDif>minDirefence) return true;
        return false;
    }

    /**
     * Formats the given timestamp as a UTC date and time, or "No time" for 0
     */
    public static String getTime(long date) {
        String strDate = "No time";
        // Zero means no value, so the epoch itself is never formatted.
        if(date != 0) {
            Date newDate = new Date(date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("es", "ES"));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            strDate = sdf.format(newDate);
        }
        return strDate;
    }

    /**
     * Splits a duration in millis into hours, minutes and seconds
     * @param timestamp duration in milliseconds
     * @return e.g. 18:0:0 hour, minute and seconds
     */
    public static String getTimeWithoutDate(long timestamp) {
        String strDate = "00:00:00";
        if(timestamp != 0) {
            // Hours are not wrapped at 24 and fields are not zero-padded, so 90,000,000 ms gives
            // "25:0:0" and 65,000 ms gives "0:1:5".
            long hours = TimeUnit.MILLISECONDS.toHours(timestamp);
            timestamp -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timestamp);
            timestamp -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timestamp);
            strDate = hours + ":" + minutes + ":" + seconds;
        }
        return strDate;
    }

    public static String printTimeWithoutDate(long date) {
        String strDate = "00:00:00";
        if(date != 0) {
            // The value is read as an instant, so whole days are dropped: 90,000,000 ms prints
            // "01:00:00".
            Date newDate = new Date(date);
            // Pattern "HH" counts hours 0 to 23, so midnight prints as 00.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", new Locale("es", "ES"));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            strDate = sdf.format(newDate);
        }
        return strDate;
    }

    /**
     * Formats a duration in millis as "H h M min S s"
     */
    public static String getPeriodTime(long timestamp) {
        String strDate = " 0 h 0 min 0 s";
        if(timestamp != 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(timestamp);
            timestamp -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timestamp);
            timestamp -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timestamp);
            strDate = hours + " h "+ minutes + " min "+ seconds + " s";
        }
        return strDate;
    }
}
