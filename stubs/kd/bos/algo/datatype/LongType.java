/* Stand-in of the host platform: LongType (skeleton, to be written). */
package kd.bos.algo.datatype;

public class LongType {
}
