/* Replacement of the shared library: TenderSupplierUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class TenderSupplierUtils {
}
