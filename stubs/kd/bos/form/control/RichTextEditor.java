/* Stand-in of the host platform: a rich-text editor; keeps its text. */
package kd.bos.form.control;

public class RichTextEditor extends Label {
}
