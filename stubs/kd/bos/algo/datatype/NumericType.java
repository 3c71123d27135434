/* Stand-in of the host platform: NumericType (skeleton, to be written). */
package kd.bos.algo.datatype;

public class NumericType {
}
