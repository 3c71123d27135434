/*
 * Stand-in of the host platform: a data set that transforms make new data sets from (map, reduceGroup,
 * orderBy). The stand-in holds the rows in memory and works eagerly; each step hands copies of the rows to
 * the function, so the data set it started from stays as it was.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.standin.Values;

public class DataSetX {

    private final RowMeta rowMeta;
    private final List<RowX> rows;

    public DataSetX(RowMeta rowMeta, List<RowX> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows, in order (the host reads the result of a report with this). */
    public List<RowX> getRows() {
        return Collections.unmodifiableList(rows);
    }

    /** Each row through the function; the result has the function's row meta. */
    public DataSetX map(MapFunction function) {
        List<RowX> result = new ArrayList<>(rows.size());
        for (RowX row : rows) {
            result.add(function.map(row.copy()));
        }
        return new DataSetX(function.getResultRowMeta(), result);
    }

    /** All rows as one group through the function; the result holds the rows it collected. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        List<RowX> group = new ArrayList<>(rows.size());
        for (RowX row : rows) {
            group.add(row.copy());
        }
        Collector collector = new Collector();
        function.reduce(group, collector);
        return new DataSetX(function.getResultRowMeta(), collector.getRows());
    }

    /**
     * Sorted by the fields, each given as "name" or "name desc" (any other word after the name sorts
     * ascending); nulls come first. The sort is stable.
     */
    public DataSetX orderBy(String[] fields) {
        Comparator<RowX> comparator = null;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            Integer index = rowMeta.getFieldIndex(words[0]);
            if (index == null) {
                throw new IllegalArgumentException("cannot order by " + words[0] + ", the rows have " + rowMeta);
            }
            int column = index;
            Comparator<RowX> next = (left, right) -> compare(left.get(column), right.get(column));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        List<RowX> sorted = new ArrayList<>(rows);
        if (comparator != null) {
            sorted.sort(comparator);
        }
        return new DataSetX(rowMeta, sorted);
    }

    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return Values.compare(left, right);
    }
}
