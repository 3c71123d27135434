/* Stand-in of the host platform: a label; keeps its text. */
package kd.bos.form.control;

import kd.bos.form.field.AttachmentEdit;

public class Label extends AttachmentEdit {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
