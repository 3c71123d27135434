/* Replacement of the shared library: Result (skeleton, to be written). */
package kd.scm.pds.common.entity;

public class Result {
}
