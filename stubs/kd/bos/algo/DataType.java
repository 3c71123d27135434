/* Stand-in of the host platform: the type of a field of a data set row; the kinds are in kd.bos.algo.datatype. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
