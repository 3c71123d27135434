/* Stand-in of the host platform: TableValueSetter (skeleton, to be written). */
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
