/* Replacement of the shared library: QuoteTurnsEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum QuoteTurnsEnums {
}
