/*
 * Part of the host stand-in: the conversions that typed getters and filters share. A reference
 * (DynamicObject) compares as its id; numbers compare by value whatever their class.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

    private Values() {
    }

    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    public static String toText(Object value) {
        value = normalize(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public static long toLong(Object value) {
        value = normalize(value);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = normalize(value);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        value = normalize(value);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static boolean isZeroId(Object value) {
        value = normalize(value);
        return value == null || (value instanceof Number && ((Number) value).longValue() == 0L)
                || (value instanceof String && (((String) value).isEmpty() || "0".equals(value)));
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        String text = ((String) value).trim();
        return !text.isEmpty() && text.matches("-?\\d+(\\.\\d+)?");
    }

    /** Compares two values as a filter does; null reads as 0, "" or false beside such a value. */
    public static int compare(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            left = emptyLike(right);
        }
        if (right == null) {
            right = emptyLike(left);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if ((left instanceof Number || right instanceof Number) && isNumeric(left) && isNumeric(right)) {
            return toBigDecimal(left).compareTo(toBigDecimal(right));
        }
        if (left instanceof Date || right instanceof Date) {
            return toDate(left).compareTo(toDate(right));
        }
        return toText(left).compareTo(toText(right));
    }

    public static boolean same(Object left, Object right) {
        if (Objects.equals(normalize(left), normalize(right))) {
            return true;
        }
        try {
            return compare(left, right) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Object emptyLike(Object other) {
        if (other instanceof Number) {
            return 0L;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof Date) {
            return new Date(0L);
        }
        return "";
    }
}
