/* Stand-in of the host platform: OrgViewServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
