/* Stand-in of the host platform: the business log, written to java.util.logging at FINE. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BizLog {

    private static final Logger LOGGER = Logger.getLogger("kd.bos.logging.BizLog");

    public static void log(String message) {
        LOGGER.log(Level.FINE, message);
    }
}
