/* Replacement of the shared library: GridColorStyleData (skeleton, to be written). */
package kd.scm.pds.common.util;

public class GridColorStyleData {
}
