/* Replacement of the shared library: SourceTypeEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum SourceTypeEnums {
}
