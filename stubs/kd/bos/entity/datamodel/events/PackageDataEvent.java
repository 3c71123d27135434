/* Stand-in of the host platform: fired while a grid cell's value is packed for display; the plug-in may change its text. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private Object formatValue;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /** The keys of the cells of this row whose hyperlink is switched off. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
