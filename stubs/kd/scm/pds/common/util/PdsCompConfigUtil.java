/* Replacement of the shared library: PdsCompConfigUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsCompConfigUtil {
}
