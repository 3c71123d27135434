/* Stand-in of the host platform: IReportListModel (skeleton, to be written). */
package kd.bos.entity.report;

public class IReportListModel {
}
