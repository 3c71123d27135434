/* Replacement of the shared library: ApiConfigUtil (skeleton, to be written). */
package kd.scm.common.util;

public class ApiConfigUtil {
}
