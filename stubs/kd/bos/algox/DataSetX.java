/* Stand-in of the host platform: DataSetX (skeleton, to be written). */
package kd.bos.algox;

public class DataSetX {
}
