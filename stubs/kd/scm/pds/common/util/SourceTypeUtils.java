/* Replacement of the shared library: SourceTypeUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SourceTypeUtils {
}
