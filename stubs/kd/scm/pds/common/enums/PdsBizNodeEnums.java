/* Replacement of the shared library: PdsBizNodeEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum PdsBizNodeEnums {
}
