/* Replacement of the shared library: BidDocTypeEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum BidDocTypeEnums {
}
