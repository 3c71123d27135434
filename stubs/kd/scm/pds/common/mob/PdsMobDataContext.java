/*
 * Replacement of the shared sourcing library: what a mobile data handler works on: the mobile view,
 * the bill it shows, the entry to fill, the suffix of that entry's field names (a row's "price" is
 * shown in "price" + suffix) and the rows read for it.
 */
package kd.scm.pds.common.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PdsMobDataContext {

    private IFormView view;
    private DynamicObject billObj;
    private String entryEntity;
    private String suffix;
    private DynamicObject[] rows;

    public PdsMobDataContext() {
    }

    public PdsMobDataContext(IFormView view, DynamicObject billObj) {
        this.view = view;
        this.billObj = billObj;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }
}
