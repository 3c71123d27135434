/* Stand-in of the host platform: CellClickListener (skeleton, to be written). */
package kd.bos.form.control.events;

public interface CellClickListener {
}
