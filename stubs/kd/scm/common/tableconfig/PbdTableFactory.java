/* Replacement of the shared library: PbdTableFactory (skeleton, to be written). */
package kd.scm.common.tableconfig;

public class PbdTableFactory {
}
