/* Stand-in of the host platform: FieldEdit (skeleton, to be written). */
package kd.bos.form.field;

public class FieldEdit {
}
