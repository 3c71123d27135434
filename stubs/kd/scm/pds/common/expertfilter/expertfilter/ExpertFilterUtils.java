/* Replacement of the shared library: ExpertFilterUtils (skeleton, to be written). */
package kd.scm.pds.common.expertfilter.expertfilter;

public class ExpertFilterUtils {
}
