/* Replacement of the shared library: PdsHyperLinkUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsHyperLinkUtils {
}
