/* Replacement of the shared library: SrcMyTaskContext (skeleton, to be written). */
package kd.scm.pds.common.mytask;

public class SrcMyTaskContext {
}
