/* Stand-in of the host platform: the rows selected in a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The distinct bill ids of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getEntryPrimaryKeyValue();
        }
        return pks;
    }
}
