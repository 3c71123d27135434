/* Replacement of the shared library: AbstractBillImportEdit (skeleton, to be written). */
package kd.scm.pds.common.edit;

public class AbstractBillImportEdit {
}
