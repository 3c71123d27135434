/* Replacement of the shared library: SupplierUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SupplierUtil {
}
