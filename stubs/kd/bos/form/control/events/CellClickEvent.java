/* Stand-in of the host platform: CellClickEvent (skeleton, to be written). */
package kd.bos.form.control.events;

public class CellClickEvent {
}
