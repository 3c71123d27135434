/* Replacement of the shared SCM library: property lists, select fields and row maps of data entities. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.scm.common.util.excel.ExcelUtil;

public class DynamicObjectUtil {

    /** The rows keyed by the text of their field (a reference by its id); a later row wins. */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection cols, String keyField) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        if (cols == null) {
            return map;
        }
        for (DynamicObject row : cols) {
            map.put(row.getString(keyField), row);
        }
        return map;
    }

    /**
     * The fields of the entry grid's columns: the properties of its rows (multi-select fields
     * included), without nested entries and without the row's own key and sequence.
     */
    public static List<String> getContainerProperties(EntryGrid entryGrid) {
        DynamicObjectType rowType = entryGrid.getModel().getEntryEntity(entryGrid.getKey()).getDynamicObjectType();
        List<String> properties = getFieldProperties(rowType);
        properties.remove("id");
        properties.remove("seq");
        return properties;
    }

    /** The fields of the sub-entry grid's columns: the properties of its rows. */
    public static List<String> getContainerProperties(SubEntryGrid subEntryGrid) {
        return getContainerProperties((EntryGrid) subEntryGrid);
    }

    /**
     * The fields laid out in the container: the keys of its controls (and of the controls of
     * containers inside it). A container whose layout is not known (no controls) holds the header
     * fields of the form, without the primary key.
     */
    public static List<String> getContainerProperties(Container container) {
        List<String> properties = new ArrayList<>();
        collectKeys(container, properties);
        if (properties.isEmpty()) {
            properties.addAll(getFieldProperties(container.getModel().getDataEntity().getDynamicObjectType()));
            properties.remove("id");
        }
        return properties;
    }

    private static void collectKeys(Container container, List<String> keys) {
        for (Control item : container.getItems()) {
            if (item instanceof Container && !((Container) item).getItems().isEmpty()) {
                collectKeys((Container) item, keys);
            } else if (item.getKey() != null && !keys.contains(item.getKey())) {
                keys.add(item.getKey());
            }
        }
    }

    /** All the object's own fields (multi-select fields included, entries left out), the primary key included. */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        if (obj == null) {
            return new ArrayList<>();
        }
        return getFieldProperties(obj.getDynamicObjectType());
    }

    /**
     * The data fields of the entity type: its own fields (multi-select fields included, entries left
     * out) without the primary key.
     */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> properties = getFieldProperties(type);
        properties.remove("id");
        return properties;
    }

    /**
     * The select fields of the entity: its plain header fields (no entries or multi-select fields),
     * comma-separated, "id" first; with includeEntry also each entry's plain fields as
     * "entry.field".
     */
    public static String getSelectfields(String entityName, boolean includeEntry) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty) && !fields.contains(property.getName())) {
                fields.add(property.getName());
            }
        }
        if (includeEntry) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (isEntry(property)) {
                    DynamicObjectType rowType = ((DynamicCollectionProperty) property)
                            .getDynamicCollectionItemPropertyType();
                    fields.add(property.getName() + ".id");
                    for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                        if (!(rowProperty instanceof DynamicCollectionProperty) && !"id".equals(rowProperty.getName())) {
                            fields.add(property.getName() + '.' + rowProperty.getName());
                        }
                    }
                }
            }
        }
        return String.join(",", fields);
    }

    /** Numbers the rows of the bill's entry 1, 2, 3... in their order ("seq"). */
    public static void setBillEntrySeq(DynamicObject billObj, String entryKey) {
        if (billObj == null) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** The names of the type's fields in order: its properties other than entries. */
    private static List<String> getFieldProperties(DynamicObjectType type) {
        List<String> properties = new ArrayList<>();
        if (type == null) {
            return properties;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (!isEntry(property)) {
                properties.add(property.getName());
            }
        }
        return properties;
    }

    /**
     * Whether the property is an entry: a collection of rows that are not the items of a
     * multi-select field (whose rows hold "fbasedataid").
     */
    private static boolean isEntry(IDataEntityProperty property) {
        return property instanceof DynamicCollectionProperty && !ExcelUtil.isMultiBasedata(property);
    }
}
