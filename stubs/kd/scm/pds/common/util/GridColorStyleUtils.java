/* Replacement of the shared library: GridColorStyleUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class GridColorStyleUtils {
}
