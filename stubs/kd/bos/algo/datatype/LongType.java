/* Stand-in of the host platform: the data type of a field whose values are a Long (ids, and references held as their id). */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    private static final long serialVersionUID = 1L;
}
