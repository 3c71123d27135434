/* Stand-in of the host platform: string helpers of the ORM. */
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
