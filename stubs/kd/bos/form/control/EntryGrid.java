/*
 * Stand-in of the host platform: the grid of an entry. It keeps the selected rows and the grid
 * listeners, so that a caller can fire a hyperlink, cell or row click or the packing of a cell.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends OperationColumn {

    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows(row);
            return;
        }
        int[] rows = java.util.Arrays.copyOf(selectRows, selectRows.length + 1);
        rows[selectRows.length] = row;
        selectRows(rows, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        if (getView() != null && focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        addListener(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        addListener(listener);
    }

    /** The keys of the entries nested in this entry's rows. */
    public List<String> getSubEntryGrids() {
        List<String> keys = new ArrayList<>();
        DynamicObjectType rowType = getModel().getEntryEntity(getKey()).getDynamicObjectType();
        for (IDataEntityProperty property : rowType.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                keys.add(property.getName());
            }
        }
        return keys;
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, key -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        Map<String, Object> properties = columnProperties.get(columnKey);
        return properties == null ? null : properties.get(property);
    }

    /** Clicks the hyperlink of a cell as the user would. */
    public void fireHyperLinkClick(String fieldName, int row) {
        if (row >= 0) {
            // the click focuses the row it is made on, as the host's grid does
            selectRows(row);
        }
        for (HyperLinkClickListener listener : getListeners(HyperLinkClickListener.class)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void fireCellClick(String fieldKey, int row, boolean doubleClick) {
        for (CellClickListener listener : getListeners(CellClickListener.class)) {
            if (doubleClick) {
                listener.cellDoubleClick(new CellClickEvent(this, fieldKey, row));
            } else {
                listener.cellClick(new CellClickEvent(this, fieldKey, row));
            }
        }
    }

    public void fireRowClick(int row) {
        for (RowClickEventListener listener : getListeners(RowClickEventListener.class)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Packs a cell for display: returns the text (or items) after the listeners changed it. */
    public PackageDataEvent firePackageData(Object source, DynamicObject rowData, Object formatValue) {
        PackageDataEvent event = new PackageDataEvent(source, rowData, formatValue);
        for (PackageDataListener listener : getListeners(PackageDataListener.class)) {
            listener.packageData(event);
        }
        return event;
    }

    private final Map<Integer, String> rowBackcolors = new HashMap<>();

    /** Gives these rows a background colour (kept per row: getRowBackcolor). */
    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    /** The background colour given to the row, or null. */
    public String getRowBackcolor(int row) {
        return rowBackcolors.get(row);
    }
}
