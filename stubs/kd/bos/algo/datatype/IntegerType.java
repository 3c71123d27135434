/* Stand-in of the host platform: the data type of a field whose values are an Integer. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    private static final long serialVersionUID = 1L;
}
