/* Replacement of the shared library: PdsOrderByUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsOrderByUtils {
}
