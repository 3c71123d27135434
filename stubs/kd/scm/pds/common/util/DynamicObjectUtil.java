/* Replacement of the shared library: DynamicObjectUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class DynamicObjectUtil {
}
