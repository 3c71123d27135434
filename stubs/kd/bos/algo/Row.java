/* Stand-in of the host platform: one row of a DataSet; values are read by field name. */
package kd.bos.algo;

import kd.bos.standin.Values;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values.clone();
    }

    /** The value as a Long (a reference reads as its id); null stays null. */
    public Long getLong(String field) {
        Integer index = rowMeta.getFieldIndex(field);
        if (index == null) {
            throw new IllegalArgumentException("the row has no field " + field + ": " + rowMeta);
        }
        Object value = values[index];
        return value == null ? null : Values.toLong(value);
    }
}
