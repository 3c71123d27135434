/* Replacement of the shared library: SrcCalImpl (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcCalImpl {
}
