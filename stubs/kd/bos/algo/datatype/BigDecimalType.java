/* Stand-in of the host platform: the data type of a field whose values are a BigDecimal (decimal, amount and quantity columns). */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    private static final long serialVersionUID = 1L;
}
