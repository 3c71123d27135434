/* Stand-in of the host platform: SetFilterEvent (skeleton, to be written). */
package kd.bos.form.events;

public class SetFilterEvent {
}
