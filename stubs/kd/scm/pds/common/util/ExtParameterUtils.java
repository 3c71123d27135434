/*
 * Replacement of the shared sourcing library: the extension parameters of a configuration object
 * (a source flow pds_flowconfig, an extension filter pds_extfilter, ...). The parameters of a
 * configuration object are the rows of its entry "extparamentry" (paramkey, paramvalue); a field
 * of the object with the parameter's name counts as well. A bill (project) may set its own value
 * for a parameter in a src_extendparam row (project, paramkey, paramvalue), which then wins. A
 * value is answered in the type of the caller's default.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtParameterUtils {

    /** The entry of a configuration object that holds its extension parameters. */
    public static final String PARAM_ENTRY = "extparamentry";

    /** The entity of a bill's own parameter values. */
    public static final String BILL_PARAM_ENTITY = "src_extendparam";

    /**
     * The parameter paramKey of the configuration object entityName/configId; the bill billId (a
     * project) may override it. defaultValue when neither sets it.
     */
    public static Object getExtParameterValueById(String entityName, long configId, String paramKey,
            Object defaultValue, long billId) {
        if (billId > 0) {
            QFilter filter = new QFilter("project", "=", billId);
            filter.and("paramkey", "=", paramKey);
            DynamicObject row = QueryServiceHelper.queryOne(BILL_PARAM_ENTITY, "paramvalue", filter.toArray());
            if (row != null && !isEmpty(row.get("paramvalue"))) {
                return convert(row.get("paramvalue"), defaultValue);
            }
        }
        if (configId <= 0) {
            return defaultValue;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, entityName);
        return getParameterValue(config, paramKey, defaultValue);
    }

    /** The parameter paramKey of the configuration object of entityName with this number. */
    public static Object getExtParameterValueByNumber(String entityName, String number, String paramKey,
            Object defaultValue) {
        if (number == null || number.trim().isEmpty()) {
            return defaultValue;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entityName, "id",
                new QFilter("number", "=", number).toArray());
        return getParameterValue(config, paramKey, defaultValue);
    }

    /** A parameter value read as a flag: true, "true", "1" or a non-zero number. */
    public static boolean convertToBoolen(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static Object getParameterValue(DynamicObject config, String paramKey, Object defaultValue) {
        if (config == null) {
            return defaultValue;
        }
        if (config.containsProperty(PARAM_ENTRY)) {
            for (DynamicObject row : config.getDynamicObjectCollection(PARAM_ENTRY)) {
                if (paramKey.equals(row.getString("paramkey")) && !isEmpty(row.get("paramvalue"))) {
                    return convert(row.get("paramvalue"), defaultValue);
                }
            }
        }
        if (config.containsProperty(paramKey) && !isEmpty(config.get(paramKey))) {
            return convert(config.get(paramKey), defaultValue);
        }
        return defaultValue;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** The stored value in the type of the default (Boolean, String or a number); as stored otherwise. */
    private static Object convert(Object value, Object defaultValue) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (defaultValue instanceof Boolean) {
            return convertToBoolen(value);
        }
        if (defaultValue instanceof String) {
            if (value instanceof Boolean) {
                return (Boolean) value ? "1" : "0";
            }
            return value.toString();
        }
        if (defaultValue instanceof Number) {
            BigDecimal number = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
                    : new BigDecimal(value.toString().trim());
            if (defaultValue instanceof Integer) {
                return number.intValue();
            }
            if (defaultValue instanceof Long) {
                return number.longValue();
            }
            return number;
        }
        return value;
    }
}
