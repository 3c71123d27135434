/* Stand-in of the host platform: the fields of the rows of a data set, in column order. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** The column of the field, or null when the rows have no such field. */
    public Integer getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
