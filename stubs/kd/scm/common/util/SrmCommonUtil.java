/* Replacement of the shared library: SrmCommonUtil (skeleton, to be written). */
package kd.scm.common.util;

public class SrmCommonUtil {
}
