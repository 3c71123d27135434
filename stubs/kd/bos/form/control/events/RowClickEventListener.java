/* Stand-in of the host platform: listens to row clicks in a grid. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
