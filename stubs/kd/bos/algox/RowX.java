/* Stand-in of the host platform: RowX (skeleton, to be written). */
package kd.bos.algox;

public class RowX {
}
