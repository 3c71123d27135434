/* Replacement of the shared library: SrcClarifyUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcClarifyUtils {
}
