/* Replacement of the shared library: PdsSpreadHelper (skeleton, to be written). */
package kd.scm.pds.common.spread;

public class PdsSpreadHelper {
}
