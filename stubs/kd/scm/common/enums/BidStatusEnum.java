/* Replacement of the shared library: BidStatusEnum (skeleton, to be written). */
package kd.scm.common.enums;

public enum BidStatusEnum {
}
