/* Stand-in of the host platform: DataType (skeleton, to be written). */
package kd.bos.algo;

public class DataType {
}
