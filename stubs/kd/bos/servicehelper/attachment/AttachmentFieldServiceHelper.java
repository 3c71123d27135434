/* Stand-in of the host platform: AttachmentFieldServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {
}
