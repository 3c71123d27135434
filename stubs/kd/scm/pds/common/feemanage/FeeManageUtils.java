/* Replacement of the shared library: FeeManageUtils (skeleton, to be written). */
package kd.scm.pds.common.feemanage;

public class FeeManageUtils {
}
