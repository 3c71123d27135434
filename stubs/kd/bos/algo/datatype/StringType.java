/* Stand-in of the host platform: the data type of a field whose values are a String (text and combo columns). */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    private static final long serialVersionUID = 1L;
}
