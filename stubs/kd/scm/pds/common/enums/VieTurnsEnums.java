/* Replacement of the shared library: VieTurnsEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum VieTurnsEnums {
}
