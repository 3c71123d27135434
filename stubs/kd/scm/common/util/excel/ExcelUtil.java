/* Replacement of the shared library: ExcelUtil (skeleton, to be written). */
package kd.scm.common.util.excel;

public class ExcelUtil {
}
