/* Replacement of the shared library: MultiBasedataUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class MultiBasedataUtils {
}
