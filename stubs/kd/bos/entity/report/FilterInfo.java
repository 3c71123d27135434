/* Stand-in of the host platform: FilterInfo (skeleton, to be written). */
package kd.bos.entity.report;

public class FilterInfo {
}
