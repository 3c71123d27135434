/* Replacement of the shared library: ProcessStatusEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum ProcessStatusEnums {
}
