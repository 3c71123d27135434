/* Stand-in of the host platform: DataSet (skeleton, to be written). */
package kd.bos.algo;

public class DataSet {
}
