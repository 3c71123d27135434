/* Replacement of the shared library: SrcVieStatusEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum SrcVieStatusEnums {
}
