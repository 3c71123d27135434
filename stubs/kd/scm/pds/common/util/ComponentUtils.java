/* Replacement of the shared library: ComponentUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class ComponentUtils {
}
