/* Stand-in of the host platform: RowMeta (skeleton, to be written). */
package kd.bos.algo;

public class RowMeta {
}
