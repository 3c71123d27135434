/* Replacement of the shared library: ExtParameterUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class ExtParameterUtils {
}
