/* Stand-in of the host platform: reads a page of a list's rows from the store (flat query rows). */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Queries;

public class ListDataProvider {

    private String entityId;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The rows from start, at most count of them. */
    public DynamicObjectCollection getData(int start, int count) {
        DynamicObjectCollection all = Queries.query(entityId, selectFields, qFilters.toArray(new QFilter[0]),
                orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && page.size() < count; i++) {
            DynamicObject row = all.get(i);
            page.add(row);
        }
        return page;
    }
}
