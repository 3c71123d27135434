/* Replacement of the shared library: PdsMobUtils (skeleton, to be written). */
package kd.scm.pds.common.mob;

public class PdsMobUtils {
}
