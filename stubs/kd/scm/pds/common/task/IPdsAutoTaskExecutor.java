/* Replacement of the shared library: IPdsAutoTaskExecutor (skeleton, to be written). */
package kd.scm.pds.common.task;

public interface IPdsAutoTaskExecutor {
}
