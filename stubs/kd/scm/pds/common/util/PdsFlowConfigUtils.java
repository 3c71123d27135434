/* Replacement of the shared library: PdsFlowConfigUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsFlowConfigUtils {
}
