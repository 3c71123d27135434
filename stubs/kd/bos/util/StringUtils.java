/* Stand-in of the host platform: StringUtils (skeleton, to be written). */
package kd.bos.util;

public class StringUtils {
}
