/* Replacement of the shared library: JacksonJsonUtil (skeleton, to be written). */
package kd.scm.common.util;

public class JacksonJsonUtil {
}
