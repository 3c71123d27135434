/* Replacement of the shared library: BidOpenStatusEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum BidOpenStatusEnums {
}
