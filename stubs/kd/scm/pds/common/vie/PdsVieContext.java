/* Replacement of the shared library: PdsVieContext (skeleton, to be written). */
package kd.scm.pds.common.vie;

public class PdsVieContext {
}
