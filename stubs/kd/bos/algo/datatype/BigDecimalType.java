/* Stand-in of the host platform: BigDecimalType (skeleton, to be written). */
package kd.bos.algo.datatype;

public class BigDecimalType {
}
