/* Stand-in of the host platform: Push (skeleton, to be written). */
package kd.bos.form.operate.botp;

public class Push {
}
