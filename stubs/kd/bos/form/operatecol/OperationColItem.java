/* Stand-in of the host platform: OperationColItem (skeleton, to be written). */
package kd.bos.form.operatecol;

public class OperationColItem {
}
