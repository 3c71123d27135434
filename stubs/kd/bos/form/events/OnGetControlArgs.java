/* Stand-in of the host platform: OnGetControlArgs (skeleton, to be written). */
package kd.bos.form.events;

public class OnGetControlArgs {
}
