/* Replacement of the shared library: SrcNegotiatetypeEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum SrcNegotiatetypeEnums {
}
