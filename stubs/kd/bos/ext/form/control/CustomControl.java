/* Stand-in of the host platform: CustomControl (skeleton, to be written). */
package kd.bos.ext.form.control;

public class CustomControl {
}
