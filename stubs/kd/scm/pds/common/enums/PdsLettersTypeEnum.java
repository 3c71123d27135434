/* Replacement of the shared library: PdsLettersTypeEnum (skeleton, to be written). */
package kd.scm.pds.common.enums;

public class PdsLettersTypeEnum {
}
