/* Replacement of the shared library: SrmScoreStatusEnum (skeleton, to be written). */
package kd.scm.common.enums;

public enum SrmScoreStatusEnum {
}
