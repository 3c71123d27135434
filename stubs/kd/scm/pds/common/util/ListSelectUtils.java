/* Replacement of the shared library: ListSelectUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class ListSelectUtils {
}
