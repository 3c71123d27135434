/* Stand-in of the host platform: Label (skeleton, to be written). */
package kd.bos.form.control;

public class Label {
}
