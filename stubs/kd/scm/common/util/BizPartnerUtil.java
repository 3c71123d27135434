/* Replacement of the shared library: BizPartnerUtil (skeleton, to be written). */
package kd.scm.common.util;

public class BizPartnerUtil {
}
