/* Stand-in of the host platform: AbstractReportFormPlugin (skeleton, to be written). */
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
