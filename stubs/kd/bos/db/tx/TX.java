/* Stand-in of the host platform: TX (skeleton, to be written). */
package kd.bos.db.tx;

public class TX {
}
