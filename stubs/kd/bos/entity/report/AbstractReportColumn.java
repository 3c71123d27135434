/* Stand-in of the host platform: AbstractReportColumn (skeleton, to be written). */
package kd.bos.entity.report;

public class AbstractReportColumn {
}
