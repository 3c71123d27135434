/* Stand-in of the host platform: CollectionUtils (skeleton, to be written). */
package kd.bos.orm.util;

public class CollectionUtils {
}
