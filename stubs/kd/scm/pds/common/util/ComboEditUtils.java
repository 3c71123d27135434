/* Replacement of the shared library: ComboEditUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class ComboEditUtils {
}
