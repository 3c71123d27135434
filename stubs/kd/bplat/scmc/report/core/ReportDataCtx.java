/* Stand-in of the host platform: ReportDataCtx (skeleton, to be written). */
package kd.bplat.scmc.report.core;

public class ReportDataCtx {
}
