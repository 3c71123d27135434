/* Replacement of the shared sourcing library: date arithmetic of sourcing plans and bidding schedules. */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class SrcDateUtils {

    private static final BigDecimal MILLIS_PER_HOUR = new BigDecimal(3600000L);

    /** The date moved by this many seconds (negative: earlier); null stays null. */
    public static Date addDateBySeconds(Date date, int seconds) {
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * Keeps a row's begin date, end date and hours together after one of them changed: a begin
     * date or hours change moves the end date (begin + hours), an end date change sets the hours
     * (end - begin, 2 decimals). With the begin date missing it is worked back from the end date.
     */
    public static void calculateDateTimes(String changedField, DynamicObject row, String beginField, String endField,
            String hoursField) {
        if (row == null) {
            return;
        }
        Date begin = row.getDate(beginField);
        Date end = row.getDate(endField);
        BigDecimal hours = row.getBigDecimal(hoursField);
        if (changedField.equals(endField)) {
            if (begin != null && end != null) {
                row.set(hoursField, hoursBetween(begin, end));
            } else if (end != null && hours.signum() > 0) {
                row.set(beginField, new Date(end.getTime() - toMillis(hours)));
            }
            return;
        }
        if (changedField.equals(beginField) || changedField.equals(hoursField)) {
            if (begin != null && hours.signum() > 0) {
                row.set(endField, new Date(begin.getTime() + toMillis(hours)));
            } else if (begin != null && end != null) {
                row.set(hoursField, hoursBetween(begin, end));
            } else if (begin == null && end != null && hours.signum() > 0) {
                row.set(beginField, new Date(end.getTime() - toMillis(hours)));
            }
        }
    }

    /** The hours from begin to end, 2 decimals. */
    private static BigDecimal hoursBetween(Date begin, Date end) {
        return BigDecimal.valueOf(end.getTime() - begin.getTime()).divide(MILLIS_PER_HOUR, 2, RoundingMode.HALF_UP);
    }

    private static long toMillis(BigDecimal hours) {
        return hours.multiply(MILLIS_PER_HOUR).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}
