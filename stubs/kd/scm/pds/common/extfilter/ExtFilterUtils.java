/* Replacement of the shared library: ExtFilterUtils (skeleton, to be written). */
package kd.scm.pds.common.extfilter;

public class ExtFilterUtils {
}
