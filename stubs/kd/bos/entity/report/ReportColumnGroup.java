/* Stand-in of the host platform: ReportColumnGroup (skeleton, to be written). */
package kd.bos.entity.report;

public class ReportColumnGroup {
}
