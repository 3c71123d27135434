/* Stand-in of the host platform: DecimalEdit (skeleton, to be written). */
package kd.bos.form.field;

public class DecimalEdit {
}
