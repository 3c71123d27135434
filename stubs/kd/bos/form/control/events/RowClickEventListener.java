/* Stand-in of the host platform: RowClickEventListener (skeleton, to be written). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
