/* Stand-in of the host platform: TXHandle (skeleton, to be written). */
package kd.bos.db.tx;

public class TXHandle {
}
