/* Replacement of the shared SCM library: date arithmetic and formatting. */
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** The date the given number of months later (earlier when negative); null for no date. */
    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The date as text in the pattern (SimpleDateFormat); "" for no date. */
    public static String date2str(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date and time to the second, "yyyy-MM-dd HH:mm:ss"; "" for no date. */
    public static String getFormatEndDate(Date date) {
        return date2str(date, "yyyy-MM-dd HH:mm:ss");
    }
}
