/* Stand-in of the host platform: an operation invoked on a form view. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
