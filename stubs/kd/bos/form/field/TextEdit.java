/* Stand-in of the host platform: TextEdit (skeleton, to be written). */
package kd.bos.form.field;

public class TextEdit {
}
