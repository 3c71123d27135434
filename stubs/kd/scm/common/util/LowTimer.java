/* Replacement of the shared SCM library: a stopwatch for timing log lines. */
package kd.scm.common.util;

/** Measures the milliseconds since it was made or last reset. */
public class LowTimer {

    private long start = System.currentTimeMillis();

    /** The milliseconds since the timer was made or last reset. */
    public long msValue() {
        return System.currentTimeMillis() - start;
    }

    /** Starts counting again from now. */
    public void reset() {
        start = System.currentTimeMillis();
    }
}
