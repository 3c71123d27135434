/* Stand-in of the host platform: the status a bill is opened in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
