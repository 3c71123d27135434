/* Stand-in of the host platform: the rows that a report's grid (kd.bos.report.ReportList) shows. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    /** The row at the index (from 0), its values by column field key. */
    DynamicObject getRowData(int row);
}
