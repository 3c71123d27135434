/* Replacement of the shared library: BillAssistConstant (skeleton, to be written). */
package kd.scm.common.constant;

public class BillAssistConstant {
}
