/* Replacement of the shared library: TableResult (skeleton, to be written). */
package kd.scm.common.tableconfig;

public class TableResult {
}
