/*
 * Replacement of the shared sourcing library: the filter conditions saved for an entity. A config
 * row of the filter entity (e.g. pds_extfilter) names the entity in "bizobject" and holds its
 * condition, a serialized QFilter, in "filtercondition". On a form that edits such a condition the
 * filter grid (the condition being edited, over the fields of the form's "bizobject") is kept in
 * the page cache: "filtergrid_entitynumber" and "filtergrid_condition".
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterGridUtils {

    /** Page cache key of the entity whose fields the filter grid offers. */
    public static final String GRID_ENTITY_KEY = "filtergrid_entitynumber";

    /** Page cache key of the condition in the filter grid (a serialized QFilter). */
    public static final String GRID_CONDITION_KEY = "filtergrid_condition";

    /** Field of the form that stores the condition. */
    public static final String CONDITION_FIELD = "filtercondition";

    /** {"qfilter": the AND of the conditions saved for the entity}, or an empty map when none is saved. */
    public static Map<String, Object> getQFilter(String filterEntity, String entityNumber) {
        Map<String, Object> map = new HashMap<>(1);
        QFilter joined = null;
        for (DynamicObject row : QueryServiceHelper.query(filterEntity, "filtercondition",
                new QFilter("bizobject", "=", entityNumber).toArray())) {
            String condition = row.getString("filtercondition");
            if (condition.trim().isEmpty()) {
                continue;
            }
            QFilter filter = QFilter.fromSerializedString(condition);
            joined = joined == null ? filter : joined.and(filter);
        }
        if (joined != null) {
            map.put("qfilter", joined);
        }
        return map;
    }

    /**
     * Points the filter grid at the form's business object ("bizobject", a reference with a number
     * or an entity number). A different entity than before empties the grid, since its condition
     * named the other entity's fields.
     */
    public static void setEntityNumber(IFormView view) {
        Object bizObject = view.getModel().getDataEntity().get("bizobject");
        String entityNumber = bizObject instanceof DynamicObject ? ((DynamicObject) bizObject).getString("number")
                : bizObject == null ? "" : String.valueOf(bizObject);
        IPageCache cache = view.getPageCache();
        String before = cache.get(GRID_ENTITY_KEY);
        if (before != null && !before.equals(entityNumber)) {
            cache.remove(GRID_CONDITION_KEY);
        }
        cache.put(GRID_ENTITY_KEY, entityNumber);
    }

    /** Shows the form's saved condition in the filter grid. */
    public static void setCondition(IFormView view) {
        String condition = view.getModel().getDataEntity().getString(CONDITION_FIELD);
        if (condition.trim().isEmpty()) {
            view.getPageCache().remove(GRID_CONDITION_KEY);
        } else {
            view.getPageCache().put(GRID_CONDITION_KEY, condition);
        }
    }

    /** Stores the filter grid's condition in the form's condition field (empty when the grid is empty). */
    public static void saveCondition(IFormView view) {
        String condition = view.getPageCache().get(GRID_CONDITION_KEY);
        if (condition == null || condition.trim().isEmpty()) {
            view.getModel().setValue(CONDITION_FIELD, null);
            return;
        }
        // Only a condition that reads as a filter is stored.
        QFilter.fromSerializedString(condition);
        view.getModel().setValue(CONDITION_FIELD, condition);
    }
}
