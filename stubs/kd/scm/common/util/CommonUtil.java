/* Replacement of the shared library: CommonUtil (skeleton, to be written). */
package kd.scm.common.util;

public class CommonUtil {
}
