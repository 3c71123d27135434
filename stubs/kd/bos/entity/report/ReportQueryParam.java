/* Stand-in of the host platform: ReportQueryParam (skeleton, to be written). */
package kd.bos.entity.report;

public class ReportQueryParam {
}
