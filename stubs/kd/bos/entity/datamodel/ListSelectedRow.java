/* Stand-in of the host platform: ListSelectedRow (skeleton, to be written). */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
