/* Replacement of the shared library: IPbdDataHandle (skeleton, to be written). */
package kd.scm.common.tableconfig;

public class IPbdDataHandle {
}
