/* Stand-in of the host platform: AttachmentPanel (skeleton, to be written). */
package kd.bos.form.control;

public class AttachmentPanel {
}
