/* Stand-in of the host platform: UserEdit (skeleton, to be written). */
package kd.bos.form.field;

public class UserEdit {
}
