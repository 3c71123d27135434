/* Replacement of the shared library: BillStatusEnum (skeleton, to be written). */
package kd.scm.common.enums;

public enum BillStatusEnum {
}
