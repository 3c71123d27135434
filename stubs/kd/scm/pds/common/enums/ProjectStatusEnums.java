/* Replacement of the shared library: ProjectStatusEnums (skeleton, to be written). */
package kd.scm.pds.common.enums;

public enum ProjectStatusEnums {
}
