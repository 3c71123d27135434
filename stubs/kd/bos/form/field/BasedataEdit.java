/* Stand-in of the host platform: BasedataEdit (skeleton, to be written). */
package kd.bos.form.field;

public class BasedataEdit {
}
