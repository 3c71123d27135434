/* Replacement of the shared sourcing library: objects kept by key for the pages of one run. */
package kd.scm.pds.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool of objects by key (a page id key, a bill key...), kept in memory so that another page or
 * a later event can take up what one page left.
 */
public class PdsObjectPools {

    private static final Map<String, Object> POOL = new ConcurrentHashMap<>();

    /** The object kept under the key, or null. */
    public static Object getInstance(String key) {
        return key == null ? null : POOL.get(key);
    }

    /** Keeps the object under the key; a null object removes what the key held. */
    public static void putInstance(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            POOL.remove(key);
        } else {
            POOL.put(key, value);
        }
    }
}
