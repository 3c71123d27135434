/* Stand-in of the host platform: ReportList (skeleton, to be written). */
package kd.bos.report;

public class ReportList {
}
