/* Stand-in of the host platform: the entry rows of a print data row. */
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {

    private final List<DataRowSet> rows;

    public CollectionField(List<DataRowSet> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public List<DataRowSet> getValue() {
        return rows;
    }
}
