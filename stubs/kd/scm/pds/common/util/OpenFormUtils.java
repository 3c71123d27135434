/* Replacement of the shared library: OpenFormUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class OpenFormUtils {
}
