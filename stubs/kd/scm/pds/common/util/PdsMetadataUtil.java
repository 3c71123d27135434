/*
 * Replacement of the shared sourcing library: what the sourcing plug-ins read of form metadata
 * (field captions, entries and their fields, combo items). There is no form metadata store here:
 * it comes from the entity types, which know the properties their data has set.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class PdsMetadataUtil {

    /** Combo items from value -> caption, in the map's order. */
    public static List<ComboItem> buildPropComboItems(Map<String, String> comboItemMap) {
        List<ComboItem> items = new ArrayList<>();
        if (comboItemMap == null) {
            return items;
        }
        for (Map.Entry<String, String> item : comboItemMap.entrySet()) {
            items.add(new ComboItem(new LocaleString(item.getValue()), item.getKey()));
        }
        return items;
    }

    /**
     * The caption of the field a control edits: the editor's caption when set, else the caption of
     * the field in the form's model, else the control's key.
     */
    public static String getFieldDisplayName(Control control) {
        if (control == null) {
            return "";
        }
        if (control instanceof FieldEdit) {
            LocaleString caption = ((FieldEdit) control).getCaption();
            if (caption != null && caption.toString() != null && !caption.toString().trim().isEmpty()) {
                return caption.toString();
            }
        }
        String fieldKey = control instanceof FieldEdit ? ((FieldEdit) control).getFieldKey() : control.getKey();
        IFormView view = control.getView();
        if (view != null && view.getModel() != null && view.getModel().getDataEntity() != null && fieldKey != null) {
            IDataEntityProperty property = view.getModel().getProperty(fieldKey);
            if (property != null && property.getDisplayName() != null) {
                return property.getDisplayName().toString();
            }
        }
        return fieldKey == null ? "" : fieldKey;
    }

    /**
     * The layout of the form: one entry grid layout per entry of the entity, holding one field layout
     * per field of its rows. A new object each call, so a caller may add to it.
     */
    public static FormMetadata getFormMetaData(String formId) {
        FormMetadata metadata = new FormMetadata();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType rowType = getEntryRowType(property);
            if (rowType == null) {
                continue;
            }
            EntryAp entryAp = new EntryAp();
            entryAp.setId(property.getName());
            entryAp.setKey(property.getName());
            entryAp.setName(property.getDisplayName());
            for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                if (getEntryRowType(rowProperty) != null) {
                    continue;
                }
                EntryFieldAp fieldAp = new EntryFieldAp();
                fieldAp.setId(rowProperty.getName());
                fieldAp.setKey(rowProperty.getName());
                fieldAp.setName(rowProperty.getDisplayName());
                entryAp.getItems().add(fieldAp);
            }
            metadata.getItems().add(entryAp);
        }
        return metadata;
    }

    /**
     * The captions of the entity's fields: "entry.field" -> "entry caption.field caption" for the
     * fields of its entries and, with includeHead, "field" -> "entity.field caption" for its header
     * fields. A map the caller may change.
     */
    public static Map<String, String> getProMap(String entityKey, boolean includeHead) {
        Map<String, String> proMap = new LinkedHashMap<>();
        if (entityKey == null) {
            return proMap;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityKey);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType rowType = getEntryRowType(property);
            if (rowType == null) {
                if (includeHead) {
                    proMap.put(property.getName(), entityKey + '.' + property.getDisplayName());
                }
                continue;
            }
            for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                if (getEntryRowType(rowProperty) == null) {
                    proMap.put(property.getName() + '.' + rowProperty.getName(),
                            property.getDisplayName() + "." + rowProperty.getDisplayName());
                }
            }
        }
        return proMap;
    }

    /** The row type of an entry property; null for a field (a multi-select field included). */
    static DynamicObjectType getEntryRowType(IDataEntityProperty property) {
        if (!(property instanceof DynamicCollectionProperty)) {
            return null;
        }
        DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        if (rowType == null || rowType.getProperty(MultiBasedataUtils.BASEDATA_ID) != null) {
            return null;
        }
        return rowType;
    }
}
