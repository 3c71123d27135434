/* Replacement of the shared library: ExceptionUtil (skeleton, to be written). */
package kd.scm.common.util;

public class ExceptionUtil {
}
