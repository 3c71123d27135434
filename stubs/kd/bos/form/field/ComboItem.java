/* Stand-in of the host platform: ComboItem (skeleton, to be written). */
package kd.bos.form.field;

public class ComboItem {
}
