/* Stand-in of the host platform: StringType (skeleton, to be written). */
package kd.bos.algo.datatype;

public class StringType {
}
