/* Replacement of the shared library: TableContext (skeleton, to be written). */
package kd.scm.common.tableconfig;

public class TableContext {
}
