/* Replacement of the shared library: IPdsMobDataHandler (skeleton, to be written). */
package kd.scm.pds.common.mob;

public interface IPdsMobDataHandler {
}
