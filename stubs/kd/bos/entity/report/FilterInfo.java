/*
 * Stand-in of the host platform: the values of a report's filter panel when the user queries, by field name
 * (kd.bos.standin.Reports copies them from the report form's data).
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Values;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        values.put(propName, value);
    }

    public Date getDate(String propName) {
        return Values.toDate(values.get(propName));
    }

    /** The rows of a multi-select field, or null when the panel has no such field. */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object value = values.get(propName);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }
}
