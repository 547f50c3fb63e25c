// Stand-in for the treasury suite's shared date utility.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /** The day of the date: true gives its start (00:00:00.000), false its end (23:59:59.999). */
    public static Date getDataFormat(Date date, boolean dayStart) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, dayStart ? 0 : 23);
        c.set(Calendar.MINUTE, dayStart ? 0 : 59);
        c.set(Calendar.SECOND, dayStart ? 0 : 59);
        c.set(Calendar.MILLISECOND, dayStart ? 0 : 999);
        return c.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
