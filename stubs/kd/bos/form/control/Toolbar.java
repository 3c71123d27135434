/* Stand-in of the host platform: Toolbar (skeleton, to be written). */
package kd.bos.form.control;

public class Toolbar {
}
