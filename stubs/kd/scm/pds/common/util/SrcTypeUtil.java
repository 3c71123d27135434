/* Replacement of the shared library: SrcTypeUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcTypeUtil {
}
