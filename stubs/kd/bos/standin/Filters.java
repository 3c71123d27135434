/*
 * Part of the host stand-in: evaluates a QFilter on a stored object in memory. A path through an
 * entry is read from the row that the context names (see Queries, which expands entry rows).
 */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean matches(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> context) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !matches(filter, obj, context)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(QFilter filter, DynamicObject obj, Map<String, DynamicObject> context) {
        boolean result = test(filter, obj, context);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if ("OR".equals(nest.getOp())) {
                result = result || matches(nest.getFilter(), obj, context);
            } else {
                result = result && matches(nest.getFilter(), obj, context);
            }
        }
        return result;
    }

    /** All property paths that a filter and its nests read. */
    public static void collectProperties(QFilter[] filters, List<String> properties) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            properties.add(filter.getProperty());
            for (QFilter.QFilterNest nest : filter.getNests(false)) {
                collectProperties(nest.getFilter().toArray(), properties);
            }
        }
    }

    private static boolean test(QFilter filter, DynamicObject obj, Map<String, DynamicObject> context) {
        String property = filter.getProperty() == null ? "" : filter.getProperty().trim();
        Object actual = property.matches("-?\\d+") ? Long.valueOf(property) : Paths.read(obj, property, context);
        String cp = filter.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        if (actual instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) actual;
            if (cp.equals("is null") || cp.equals("is not null")) {
                return rows.isEmpty() == cp.equals("is null");
            }
            boolean negative = cp.startsWith("not") || cp.equals("!=") || cp.equals("<>");
            for (DynamicObject row : rows) {
                Object item = row.getValues().containsKey("fbasedataid") ? row.get("fbasedataid") : row.getPkValue();
                if (compare(item, cp, filter.getValue()) != negative) {
                    return !negative;
                }
            }
            return negative;
        }
        return compare(actual, cp, filter.getValue());
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return Values.same(actual, expected);
            case "!=":
            case "<>":
                return !Values.same(actual, expected);
            case ">":
                return Values.compare(actual, expected) > 0;
            case ">=":
                return Values.compare(actual, expected) >= 0;
            case "<":
                return Values.compare(actual, expected) < 0;
            case "<=":
                return Values.compare(actual, expected) <= 0;
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "like":
            // On the platform ftlike is a full-text search. Here it is the same %/_ pattern match
            // as like.
            case "ftlike":
                return like(actual, expected);
            case "match":
                return like(actual, "%" + expected + "%");
            case "not like":
                return !like(actual, expected);
            case "is null":
                return Values.isZeroId(actual) || "".equals(String.valueOf(actual).trim());
            case "is not null":
                return !(Values.isZeroId(actual) || "".equals(String.valueOf(actual).trim()));
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    public static List<Object> asList(Object values) {
        if (values == null) {
            return Collections.emptyList();
        }
        if (values instanceof Collection) {
            return new ArrayList<>((Collection<?>) values);
        }
        List<Object> list = new ArrayList<>();
        if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else {
            list.add(values);
        }
        return list;
    }

    private static boolean contains(Object values, Object actual) {
        for (Object value : asList(values)) {
            if (Values.same(actual, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        String regex = Pattern.quote(String.valueOf(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(Values.toText(actual)).matches();
    }
}
