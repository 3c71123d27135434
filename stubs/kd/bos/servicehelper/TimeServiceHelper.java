/* Stand-in of the host platform: TimeServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper;

public class TimeServiceHelper {
}
