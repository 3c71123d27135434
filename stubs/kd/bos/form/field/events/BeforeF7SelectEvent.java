/* Stand-in of the host platform: fired before an F7 picker opens; a plug-in may filter it or cancel. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final String sourceMethod;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, IDataEntityProperty property,
            FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.row = row;
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** How the picker was opened: "click" for the F7 button, "search" while typing. */
    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
