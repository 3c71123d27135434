/* Replacement of the shared library: MultiTypeEditUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class MultiTypeEditUtils {
}
