/* Stand-in of the host platform: ComboEdit (skeleton, to be written). */
package kd.bos.form.field;

public class ComboEdit {
}
