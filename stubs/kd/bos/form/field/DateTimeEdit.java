/* Stand-in of the host platform: DateTimeEdit (skeleton, to be written). */
package kd.bos.form.field;

public class DateTimeEdit {
}
