/* Stand-in of the host platform: IntegerType (skeleton, to be written). */
package kd.bos.algo.datatype;

public class IntegerType {
}
