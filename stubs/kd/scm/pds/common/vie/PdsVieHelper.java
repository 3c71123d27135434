/* Replacement of the shared library: PdsVieHelper (skeleton, to be written). */
package kd.scm.pds.common.vie;

public class PdsVieHelper {
}
