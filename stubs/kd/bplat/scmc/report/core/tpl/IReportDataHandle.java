/* Stand-in of the host platform: IReportDataHandle (skeleton, to be written). */
package kd.bplat.scmc.report.core.tpl;

public interface IReportDataHandle {
}
