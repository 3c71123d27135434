/* Replacement of the shared library: SrcGetDataByUserUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcGetDataByUserUtil {
}
