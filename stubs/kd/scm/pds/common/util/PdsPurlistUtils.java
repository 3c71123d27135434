/* Replacement of the shared library: PdsPurlistUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsPurlistUtils {
}
