/* Stand-in of the host platform: ConvertServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
}
