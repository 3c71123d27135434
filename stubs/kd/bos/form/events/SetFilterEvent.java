/* Stand-in of the host platform: fired before a list queries its rows; plug-ins add filters. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters, List<QFilter> customQFilters) {
        super(source);
        this.qFilters = qFilters;
        this.customQFilters = customQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
