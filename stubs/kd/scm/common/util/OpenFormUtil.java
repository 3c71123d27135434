/* Replacement of the shared library: OpenFormUtil (skeleton, to be written). */
package kd.scm.common.util;

public class OpenFormUtil {
}
