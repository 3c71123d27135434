/*
 * Part of the host stand-in: reads a dotted property path ("project.creator.id") through
 * references and entries. A bare id met on the way is resolved through the store; "id" at a
 * reference reads its primary key. Entry rows on the way are taken from the given row context
 * (entry path -> current row), else the first row is read.
 */
package kd.bos.standin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Paths {

    private Paths() {
    }

    public static Object read(DynamicObject obj, String path) {
        return read(obj, path, Collections.emptyMap());
    }

    /** Reads the path; entry rows are picked from the context by the entry's path prefix. */
    public static Object read(DynamicObject obj, String path, Map<String, DynamicObject> context) {
        String[] segments = path.split("\\.");
        Object current = obj;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segment);
            DynamicObject holder = asObject(current);
            if (holder == null) {
                return null;
            }
            Object value;
            if ("id".equals(segment) && !holder.getValues().containsKey("id")) {
                value = holder.getPkValue();
            } else if (holder.getValues().containsKey(segment) || holder.getDynamicObjectType().getProperty(segment) != null) {
                value = holder.get(segment);
                if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)
                        && i < segments.length - 1) {
                    value = holder.getDynamicObject(segment);
                }
            } else {
                return null;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (i == segments.length - 1) {
                    return rows;
                }
                String key = prefix.toString();
                if (context.containsKey(key)) {
                    value = context.get(key);
                } else {
                    value = rows.isEmpty() ? null : rows.get(0);
                }
            }
            current = value;
        }
        return current;
    }

    private static DynamicObject asObject(Object value) {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry prefixes of a path (those segments at which the value is a collection). */
    public static void collectEntryPrefixes(DynamicObject obj, String path, Map<String, DynamicObject> context,
            List<String> prefixes) {
        String[] segments = path.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length - 1; i++) {
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segments[i]);
            Object value = read(obj, prefix.toString(), context);
            if (value instanceof DynamicObjectCollection && !prefixes.contains(prefix.toString())) {
                prefixes.add(prefix.toString());
            }
            if (value == null) {
                return;
            }
        }
    }
}
