/*
 * Stand-in of the host platform: values for entry rows to be created in one batch
 * (IDataModel.batchCreateNewEntryRow(entry, setter)): value by field and row index.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public Object get(String field, int row) {
        return row < rows.size() ? rows.get(row).get(field) : null;
    }

    /** The number of rows that have values. */
    public int getCount() {
        return rows.size();
    }

    /** The values of a row, by field. */
    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }

    public void clear() {
        rows.clear();
    }
}
