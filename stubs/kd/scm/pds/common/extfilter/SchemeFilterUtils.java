/* Replacement of the shared library: SchemeFilterUtils (skeleton, to be written). */
package kd.scm.pds.common.extfilter;

public class SchemeFilterUtils {
}
