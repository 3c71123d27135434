/* Stand-in of the host platform: KDException (skeleton, to be written). */
package kd.bos.exception;

public class KDException {
}
