/* Part of the host stand-in: the application parameters (app id -> key -> value), as the caller sets them. */
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

public final class AppParameters {

    private static final Map<String, Object> VALUES = new HashMap<>();

    private AppParameters() {
    }

    public static void set(String appId, String key, Object value) {
        VALUES.put(appId + "|" + key, value);
    }

    /** The value, or null when the parameter was never set. */
    public static Object get(String appId, String key) {
        return VALUES.get(appId + "|" + key);
    }

    public static void clear() {
        VALUES.clear();
    }
}
