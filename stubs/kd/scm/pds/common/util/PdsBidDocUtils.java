/* Replacement of the shared library: PdsBidDocUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsBidDocUtils {
}
