/* Stand-in of the host platform: the editor of a user field. */
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
