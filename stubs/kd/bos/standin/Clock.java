/* Part of the host stand-in: the server time; a caller may fix it. */
package kd.bos.standin;

import java.util.Date;

public final class Clock {

    private static Date fixed;

    private Clock() {
    }

    public static Date now() {
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    /** Fixes the time (null lets it run again). */
    public static void set(Date date) {
        fixed = date == null ? null : new Date(date.getTime());
    }
}
