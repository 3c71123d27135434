/* Stand-in of the host platform: a logger, writing to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        // Info is logged at FINE here, which java.util.logging hides by default.
        logger.log(Level.FINE, message);
    }

    public void info(String format, Object... args) {
        logger.log(Level.FINE, format, args);
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(String format, Object... args) {
        logger.log(Level.SEVERE, format, args);
    }
}
