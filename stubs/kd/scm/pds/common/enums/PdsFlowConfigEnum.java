/* Replacement of the shared library: PdsFlowConfigEnum (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum PdsFlowConfigEnum {
}
