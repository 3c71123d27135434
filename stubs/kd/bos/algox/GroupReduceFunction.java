/*
 * Stand-in of the host platform: turns the rows of a group into any number of result rows, which it hands to
 * the collector (DataSetX.reduceGroup).
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    /** The fields of the rows that reduce collects. */
    public abstract RowMeta getResultRowMeta();
}
