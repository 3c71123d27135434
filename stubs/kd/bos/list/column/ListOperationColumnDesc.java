/* Stand-in of the host platform: ListOperationColumnDesc (skeleton, to be written). */
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
