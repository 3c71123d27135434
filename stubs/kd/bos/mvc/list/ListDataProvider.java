/* Stand-in of the host platform: ListDataProvider (skeleton, to be written). */
package kd.bos.mvc.list;

public class ListDataProvider {
}
