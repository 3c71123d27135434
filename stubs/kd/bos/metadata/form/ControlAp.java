/* Stand-in of the host platform: ControlAp (skeleton, to be written). */
package kd.bos.metadata.form;

public class ControlAp {
}
