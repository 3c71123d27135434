/* Replacement of the shared library: DateUtil (skeleton, to be written). */
package kd.scm.common.util;

public class DateUtil {
}
