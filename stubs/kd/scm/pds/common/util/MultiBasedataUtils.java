/*
 * Replacement of the shared sourcing library: the values of multi-select base data fields. Such a
 * field holds rows (a DynamicObjectCollection) whose "fbasedataid" is the chosen base data object
 * or its id.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class MultiBasedataUtils {

    /** The row field of a multi-select field that holds the chosen base data. */
    public static final String BASEDATA_ID = "fbasedataid";

    /** The ids of the base data chosen in the object's multi-select field, in their order; empty when none. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String fieldKey) {
        if (obj == null || fieldKey == null) {
            return new LinkedHashSet<>();
        }
        return idsOf(obj.get(fieldKey));
    }

    /** The base data objects chosen in the rows of a multi-select field, in their order. */
    public static List<DynamicObject> getMultiBasedataObjs(DynamicObjectCollection rows) {
        List<DynamicObject> objs = new ArrayList<>();
        if (rows == null) {
            return objs;
        }
        for (DynamicObject row : rows) {
            DynamicObject basedata = row.getValues().containsKey(BASEDATA_ID) ? row.getDynamicObject(BASEDATA_ID)
                    : row;
            if (basedata != null) {
                objs.add(basedata);
            }
        }
        return objs;
    }

    /** Sets the header multi-select field to these base data ids (replacing the former choice). */
    public static void setMultiBasedataForModel(IDataModel model, Set<Long> ids, String fieldKey) {
        setMultiBasedataForModel(model, ids, fieldKey, -1);
    }

    /**
     * Sets the multi-select field of the entry row (a header field when row is -1) to these base
     * data ids, replacing the former choice.
     */
    public static void setMultiBasedataForModel(IDataModel model, Set<Long> ids, String fieldKey, int row) {
        if (model == null || fieldKey == null) {
            return;
        }
        Object[] values = ids == null ? new Object[0] : ids.toArray(new Object[0]);
        model.setValue(fieldKey, toModelValue(model, fieldKey, row, values), row);
    }

    /**
     * The value to set on a model's multi-select field (of the header, or of an entry row): the ids
     * themselves when the field is known as a multi-select field (the model makes the rows), else
     * new rows holding them.
     */
    static Object toModelValue(IDataModel model, String fieldKey, int row, Object[] ids) {
        DynamicObject holder = holderOf(model, fieldKey, row);
        if (holder != null && holder.getDynamicObjectType().getProperty(fieldKey) instanceof DynamicCollectionProperty) {
            return ids;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(fieldKey), null);
        for (Object id : ids) {
            rows.addNew().set(BASEDATA_ID, id);
        }
        return rows;
    }

    /** The object that holds the field: the bill for row -1, else the row of the entry that has the field. */
    private static DynamicObject holderOf(IDataModel model, String fieldKey, int row) {
        DynamicObject dataEntity = model.getDataEntity();
        if (dataEntity == null || row < 0) {
            return dataEntity;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            DynamicObjectType rowType = PdsMetadataUtil.getEntryRowType(property);
            if (rowType != null && rowType.getProperty(fieldKey) != null) {
                return model.getEntryRowEntity(property.getName(), row);
            }
        }
        return null;
    }

    /**
     * The base data ids a multi-select value holds: the "fbasedataid" of its rows, or the ids of
     * base data objects, numbers or texts given in a collection or an array; ids of 0 left out.
     */
    static Set<Long> idsOf(Object value) {
        Set<Long> ids = new LinkedHashSet<>();
        if (value == null) {
            return ids;
        }
        for (Object item : PdsCommonUtils.itemsOf(value)) {
            Object id = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).getValues().containsKey(BASEDATA_ID)) {
                id = ((DynamicObject) item).get(BASEDATA_ID);
            }
            long longId = PdsCommonUtils.object2Long(id);
            if (longId != 0L) {
                ids.add(longId);
            }
        }
        return ids;
    }

    /** Whether rows are those of a multi-select field (their type or first row holds "fbasedataid"). */
    static boolean isMultiBasedata(DynamicObjectCollection rows) {
        if (rows == null) {
            return false;
        }
        DynamicObjectType rowType = rows.getDynamicObjectType();
        IDataEntityProperty property = rowType == null ? null : rowType.getProperty(BASEDATA_ID);
        if (property != null) {
            return true;
        }
        return !rows.isEmpty() && rows.get(0).getValues().containsKey(BASEDATA_ID);
    }
}
