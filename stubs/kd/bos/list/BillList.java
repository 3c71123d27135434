/* Stand-in of the host platform: BillList (skeleton, to be written). */
package kd.bos.list;

public class BillList {
}
