/* Replacement of the shared library: ExcelDataEntity (skeleton, to be written). */
package kd.scm.common.util.excel;

public class ExcelDataEntity {
}
