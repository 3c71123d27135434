/* Replacement of the shared library: PdsSortUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsSortUtils {
}
