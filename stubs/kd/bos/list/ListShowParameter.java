/* Stand-in of the host platform: ListShowParameter (skeleton, to be written). */
package kd.bos.list;

public class ListShowParameter {
}
