/* Replacement of the shared library: SupplierFilterUtils (skeleton, to be written). */
package kd.scm.pds.common.supplierfilter;

public class SupplierFilterUtils {
}
