/* Replacement of the shared library: ResultStatusEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum ResultStatusEnums {
}
