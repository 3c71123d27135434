/* Replacement of the shared library: SrcCompeteUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcCompeteUtils {
}
