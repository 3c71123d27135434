/* Stand-in of the host platform: takes the rows a GroupReduceFunction emits, in order. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

public class Collector {

    private final List<RowX> rows = new ArrayList<>();

    public void collect(RowX row) {
        rows.add(row);
    }

    List<RowX> getRows() {
        return rows;
    }
}
