/* Stand-in of the host platform: listens to cell clicks in a grid. */
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
