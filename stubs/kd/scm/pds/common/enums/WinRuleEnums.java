/* Replacement of the shared library: WinRuleEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum WinRuleEnums {
}
