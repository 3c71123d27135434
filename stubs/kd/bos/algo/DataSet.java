/*
 * Stand-in of the host platform: the rows a query returns as a data set (kd.bos.servicehelper.QueryServiceHelper
 * .queryDataSet). It is read once with an iterator or forEach and closed after use; the stand-in holds the
 * rows in memory, so closing frees nothing.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
