/* Stand-in of the host platform: RowClickEvent (skeleton, to be written). */
package kd.bos.form.control.events;

public class RowClickEvent {
}
