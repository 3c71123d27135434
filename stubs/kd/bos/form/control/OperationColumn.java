/* Stand-in of the host platform: OperationColumn (skeleton, to be written). */
package kd.bos.form.control;

public class OperationColumn {
}
