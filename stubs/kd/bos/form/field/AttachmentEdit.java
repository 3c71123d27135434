/* Stand-in of the host platform: AttachmentEdit (skeleton, to be written). */
package kd.bos.form.field;

public class AttachmentEdit {
}
