/* Replacement of the shared library: SrcDateUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcDateUtils {
}
