/* Replacement of the shared library: PdsAutoTaskContext (skeleton, to be written). */
package kd.scm.pds.common.task;

public class PdsAutoTaskContext {
}
