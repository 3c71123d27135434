/* Stand-in of the host platform: AttachmentServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
}
