/* Replacement of the shared library: PdsParameterUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsParameterUtils {
}
