/* Stand-in of the host platform: the grid of a bill list (control "billlistap" of a list view). */
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.mvc.list.ListView;

public class BillList extends SubEntryGrid {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getBillFormId() {
        return getView() instanceof ListView ? ((ListView) getView()).getBillFormId() : getView().getEntityId();
    }

    public String getEntityId() {
        return getBillFormId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects the rows of these bills, as the user would. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }
}
