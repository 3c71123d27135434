/* Stand-in of the host platform: one row of a DataSetX; values are read and written by column index. */
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.standin.Values;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values.clone();
    }

    public Object get(int index) {
        return values[index];
    }

    /** The value as a Long (a reference reads as its id); null stays null. */
    public Long getLong(int index) {
        Object value = values[index];
        return value == null ? null : Values.toLong(value);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    /** A new row with the same values. */
    public RowX copy() {
        return new RowX(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
