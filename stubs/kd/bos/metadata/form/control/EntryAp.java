/* Stand-in of the host platform: the layout of an entry grid and its field columns. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid's client metadata: its id and one column (id, key, name) per field layout. */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("id", item.getId());
            column.put("key", item.getKey());
            column.put("name", item.getName() == null ? "" : item.getName().toString());
            columns.add(column);
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        control.put("columns", columns);
        return control;
    }

    /** The runtime grid, holding one field editor per field layout. */
    public Container buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        for (ControlAp<?> item : items) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(item.getKey());
            edit.setEntryKey(getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
