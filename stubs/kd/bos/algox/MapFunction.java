/* Stand-in of the host platform: turns each row of a DataSetX into one row of the result (DataSetX.map). */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    /** The fields of the rows that map returns. */
    public abstract RowMeta getResultRowMeta();
}
