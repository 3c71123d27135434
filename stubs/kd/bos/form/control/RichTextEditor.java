/* Stand-in of the host platform: RichTextEditor (skeleton, to be written). */
package kd.bos.form.control;

public class RichTextEditor {
}
