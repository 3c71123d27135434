/* Stand-in of the host platform: KDBizException (skeleton, to be written). */
package kd.bos.exception;

public class KDBizException {
}
