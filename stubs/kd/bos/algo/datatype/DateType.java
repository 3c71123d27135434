/* Stand-in of the host platform: the data type of a field whose values are a java.util.Date. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;
}
