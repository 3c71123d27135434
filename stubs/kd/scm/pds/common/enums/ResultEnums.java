/* Replacement of the shared library: ResultEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum ResultEnums {
}
