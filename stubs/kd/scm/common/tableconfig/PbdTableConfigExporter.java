/* Replacement of the shared library: PbdTableConfigExporter (skeleton, to be written). */
package kd.scm.common.tableconfig;

public class PbdTableConfigExporter {
}
