/*
 * Part of the host stand-in: selects from the in-memory store. Each stored object is expanded into
 * one row context per entry row that the selected fields or the filters reach (an object whose
 * entry is empty still gives one context), as a join would. Query rows are flat: their values are
 * kept under the selected field strings (or their "as" aliases), a reference reads as its id; a
 * quoted field ('1') reads as that text.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Queries {

    private Queries() {
    }

    /** Flat rows of the selected fields, one per matching row context. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        Map<String, String> fields = parseFields(selectFields);
        List<String> paths = new ArrayList<>(fields.values());
        Filters.collectProperties(filters, paths);
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.loadAll(entity)) {
            for (Map<String, DynamicObject> context : expand(obj, paths)) {
                if (Filters.matches(filters, obj, context)) {
                    matches.add(new Object[] {obj, context});
                }
            }
        }
        sort(matches, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] match : matches) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                @SuppressWarnings("unchecked")
                Map<String, DynamicObject> context = (Map<String, DynamicObject>) match[1];
                String path = field.getValue();
                // A quoted field ("'1' turns") selects that text as a constant.
                Object value = path.length() > 1 && path.startsWith("'") && path.endsWith("'")
                        ? path.substring(1, path.length() - 1) : Paths.read((DynamicObject) match[0], path, context);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                row.set(field.getKey(), value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Copies of the stored objects that match in any of their row contexts. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        Filters.collectProperties(filters, paths);
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.loadAll(entity)) {
            for (Map<String, DynamicObject> context : expand(obj, paths)) {
                if (Filters.matches(filters, obj, context)) {
                    matches.add(new Object[] {obj, Collections.emptyMap()});
                    break;
                }
            }
        }
        sort(matches, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] match : matches) {
            result.add((DynamicObject) match[0]);
        }
        return result;
    }

    /** Selected field -> path, in order; "a.b as c" or "a.b c" selects a.b under c, "*" selects nothing. */
    public static Map<String, String> parseFields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (selectFields == null) {
            return fields;
        }
        for (String field : selectFields.split(",")) {
            String text = field.trim();
            if (text.isEmpty() || "*".equals(text)) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+|\\s+");
            fields.put(parts.length > 1 ? parts[1].trim() : text, parts[0].trim());
        }
        return fields;
    }

    /** One context (entry path -> current row) per combination of the entry rows the paths reach. */
    public static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> paths) {
        List<Map<String, DynamicObject>> done = new ArrayList<>();
        List<Map<String, DynamicObject>> pending = new ArrayList<>();
        pending.add(new HashMap<>());
        while (!pending.isEmpty()) {
            Map<String, DynamicObject> context = pending.remove(0);
            String prefix = nextPrefix(obj, paths, context);
            if (prefix == null) {
                done.add(context);
                continue;
            }
            Object rows = Paths.read(obj, prefix, context);
            if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                Map<String, DynamicObject> next = new HashMap<>(context);
                next.put(prefix, null);
                pending.add(next);
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                Map<String, DynamicObject> next = new HashMap<>(context);
                next.put(prefix, row);
                pending.add(next);
            }
        }
        return done;
    }

    private static String nextPrefix(DynamicObject obj, List<String> paths, Map<String, DynamicObject> context) {
        for (String path : paths) {
            if (path == null || path.indexOf('.') < 0) {
                continue;
            }
            List<String> prefixes = new ArrayList<>();
            Paths.collectEntryPrefixes(obj, path, context, prefixes);
            for (String prefix : prefixes) {
                if (!context.containsKey(prefix)) {
                    return prefix;
                }
            }
        }
        return null;
    }

    private static void sort(List<Object[]> matches, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> next = (left, right) -> compareAt(left, right, path);
            if (desc) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            matches.sort(comparator);
        }
    }

    @SuppressWarnings("unchecked")
    private static int compareAt(Object[] left, Object[] right, String path) {
        Object leftValue = Paths.read((DynamicObject) left[0], path, (Map<String, DynamicObject>) left[1]);
        Object rightValue = Paths.read((DynamicObject) right[0], path, (Map<String, DynamicObject>) right[1]);
        if (leftValue == null || rightValue == null) {
            return leftValue == null ? (rightValue == null ? 0 : -1) : 1;
        }
        return Values.compare(leftValue, rightValue);
    }
}
