/* Stand-in of the host platform: the server time (kd.bos.standin.Clock). */
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.standin.Clock;

public class TimeServiceHelper {

    public static Date now() {
        return Clock.now();
    }
}
