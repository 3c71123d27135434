/* Replacement of the shared library: PdsReportUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsReportUtils {
}
