/* Stand-in of the host platform: the grid of a report; holds the report's list model. */
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.list.BillList;

public class ReportList extends BillList {

    private IReportListModel reportModel;

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(IReportListModel reportModel) {
        this.reportModel = reportModel;
    }
}
