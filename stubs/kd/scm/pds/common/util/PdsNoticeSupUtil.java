/* Replacement of the shared library: PdsNoticeSupUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsNoticeSupUtil {
}
