/* Stand-in of the host platform: ListSelectedRowCollection (skeleton, to be written). */
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
