/* Replacement of the shared library: BillFormUtil (skeleton, to be written). */
package kd.scm.common.util;

public class BillFormUtil {
}
