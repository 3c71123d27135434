/* Stand-in of the host platform: the comparison operators of QFilter. */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String larger_than = ">";
    public static final String in = "in";

    private QCP() {
    }
}
