/* Stand-in of the host platform: the editor of an attachment field. */
package kd.bos.form.field;

public class AttachmentEdit extends UserEdit {
}
