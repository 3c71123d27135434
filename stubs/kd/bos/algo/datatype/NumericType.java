/* Stand-in of the host platform: the data type of a field whose values are a number of another kind (Double, Float). */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NumericType extends DataType {

    private static final long serialVersionUID = 1L;
}
