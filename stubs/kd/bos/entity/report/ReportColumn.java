/* Stand-in of the host platform: ReportColumn (skeleton, to be written). */
package kd.bos.entity.report;

public class ReportColumn {
}
