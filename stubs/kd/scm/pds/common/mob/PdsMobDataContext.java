/* Replacement of the shared library: PdsMobDataContext (skeleton, to be written). */
package kd.scm.pds.common.mob;

public class PdsMobDataContext {
}
