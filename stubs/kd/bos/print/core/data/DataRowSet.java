/* Stand-in of the host platform: one row of a print data source, its fields by key. */
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public CollectionField getCollectionField(String key) {
        Field field = fields.get(key);
        return field instanceof CollectionField ? (CollectionField) field : new CollectionField(null);
    }
}
