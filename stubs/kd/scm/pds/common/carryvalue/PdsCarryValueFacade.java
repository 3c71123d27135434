/* Replacement of the shared library: PdsCarryValueFacade (skeleton, to be written). */
package kd.scm.pds.common.carryvalue;

public class PdsCarryValueFacade {
}
