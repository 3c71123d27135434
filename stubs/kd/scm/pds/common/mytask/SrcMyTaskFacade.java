/* Replacement of the shared library: SrcMyTaskFacade (skeleton, to be written). */
package kd.scm.pds.common.mytask;

public class SrcMyTaskFacade {
}
