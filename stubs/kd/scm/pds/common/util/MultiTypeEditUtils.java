/*
 * Replacement of the shared sourcing library: the multi-type value editor of a text field (an
 * index rule's itemtext, a business item's demand/reply). A click on the field reads the value
 * type, the business object and the name (from the clicked row or header, or from a referenced
 * base data such as the row's bizitem) and opens, as a modal with a close callback to the caller's
 * plug-in class, either the list of that business object to pick records from, or the value
 * editor form pds_multitypeedit (custom params valuetype, name, value). On close the chosen text
 * goes into the clicked field and the chosen values (ids joined by ",") into its value field:
 * itemtext -> itemvalue, demand -> demandvalue, reply -> replyvalue.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MultiTypeEditUtils {

    /** The value editor form opened when there is no business object to pick from. */
    public static final String EDITOR_FORM = "pds_multitypeedit";

    public static final String KEY_CALLBACK = "callbackclass";
    public static final String KEY_BASEDATA = "basedatafield";
    public static final String KEY_BIZOBJECT = "bizobjectfield";
    public static final String KEY_VALUETYPE = "valuetypefield";
    public static final String KEY_NAME = "namefield";
    public static final String KEY_VALUEFIELD = "valuefield";

    private static final String ACTION_PREFIX = "multitypeedit";
    private static final String SEPARATOR = "|";

    /**
     * The settings of a click: the plug-in class that gets the close callback, the base data field
     * that holds the type fields (null when they are on the bill itself), and the names of the
     * business object, value type and name fields.
     */
    public static Map<String, String> getParamMap(String callBackClassName, String basedataField,
            String bizObjectField, String valueTypeField, String nameField) {
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put(KEY_CALLBACK, callBackClassName);
        if (basedataField != null) {
            paramMap.put(KEY_BASEDATA, basedataField);
        }
        paramMap.put(KEY_BIZOBJECT, bizObjectField);
        paramMap.put(KEY_VALUETYPE, valueTypeField);
        paramMap.put(KEY_NAME, nameField);
        return paramMap;
    }

    /** Opens the editor for the clicked field. */
    public static void clickHandle(IFormView view, EventObject evt, Map<String, String> paramMap) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        IDataModel model = view.getModel();
        String entryKey = findEntry(model, fieldKey, paramMap.get(KEY_BASEDATA), paramMap.get(KEY_BIZOBJECT));
        int row = entryKey == null ? -1 : model.getEntryCurrentRowIndex(entryKey);
        if (entryKey != null && row < 0) {
            return;
        }
        Object valueType;
        Object bizObject;
        Object name;
        String basedataField = paramMap.get(KEY_BASEDATA);
        if (basedataField != null) {
            Object source = model.getValue(basedataField, row);
            if (!(source instanceof DynamicObject)) {
                view.showTipNotification(String.format("请先填写%s。", basedataField));
                return;
            }
            DynamicObject sourceObj = (DynamicObject) source;
            valueType = sourceObj.get(paramMap.get(KEY_VALUETYPE));
            bizObject = sourceObj.get(paramMap.get(KEY_BIZOBJECT));
            name = sourceObj.get(paramMap.get(KEY_NAME));
        } else {
            valueType = model.getValue(paramMap.get(KEY_VALUETYPE), row);
            bizObject = model.getValue(paramMap.get(KEY_BIZOBJECT), row);
            name = model.getValue(paramMap.get(KEY_NAME), row);
        }
        String bizEntity = getEntityNumber(bizObject);
        String nameText = name == null ? "" : String.valueOf(name instanceof DynamicObject
                ? ((DynamicObject) name).getString("name") : name);
        String actionId = ACTION_PREFIX + SEPARATOR + fieldKey + SEPARATOR + (entryKey == null ? "" : entryKey)
                + SEPARATOR + row + SEPARATOR + bizEntity + SEPARATOR + nameText;
        CloseCallBack closeCallBack = new CloseCallBack(paramMap.get(KEY_CALLBACK), actionId);
        FormShowParameter parameter;
        if (!bizEntity.isEmpty()) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setFormId("bos_listf7");
            listParameter.setBillFormId(bizEntity);
            listParameter.setLookUp(true);
            listParameter.setMultiSelect(true);
            parameter = listParameter;
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(EDITOR_FORM);
        }
        parameter.setCustomParam("valuetype", valueType == null ? "" : String.valueOf(valueType));
        parameter.setCustomParam("name", nameText);
        parameter.setCustomParam("value", model.getValue(getValueField(fieldKey, paramMap), row));
        parameter.setCustomParam("text", model.getValue(fieldKey, row));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Writes what the editor returned into the field that opened it. The editor returns the
     * selected list rows, a map {text, value}, or a text. Other callbacks are left alone.
     */
    public static void closedCallBackHandle(IFormView view, ClosedCallBackEvent evt, Map<String, String> paramMap) {
        String actionId = evt.getActionId();
        if (actionId == null || !actionId.startsWith(ACTION_PREFIX + SEPARATOR) || evt.getReturnData() == null) {
            return;
        }
        String[] parts = actionId.split("\\" + SEPARATOR, -1);
        String fieldKey = parts[1];
        int row = Integer.parseInt(parts[3]);
        String bizEntity = parts[4];
        String nameField = parts.length > 5 ? parts[5] : "";
        Object returnData = evt.getReturnData();
        String text;
        String value;
        if (returnData instanceof ListSelectedRowCollection) {
            List<String> texts = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (ListSelectedRow selected : (ListSelectedRowCollection) returnData) {
                Object pk = selected.getPrimaryKeyValue();
                values.add(String.valueOf(pk));
                texts.add(getRecordText(bizEntity, pk, nameField));
            }
            text = String.join(",", texts);
            value = String.join(",", values);
        } else if (returnData instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) returnData;
            Object textObj = data.get("text");
            Object valueObj = data.containsKey("value") ? data.get("value") : textObj;
            text = textObj == null ? "" : String.valueOf(textObj);
            value = valueObj == null ? "" : String.valueOf(valueObj);
        } else {
            text = String.valueOf(returnData);
            value = text;
        }
        IDataModel model = view.getModel();
        model.setValue(fieldKey, text, row);
        model.setValue(getValueField(fieldKey, paramMap), value, row);
        view.updateView(fieldKey, row);
    }

    /** The field that keeps the values of a text field: itemtext -> itemvalue, demand -> demandvalue. */
    private static String getValueField(String fieldKey, Map<String, String> paramMap) {
        if (paramMap != null && paramMap.get(KEY_VALUEFIELD) != null) {
            return paramMap.get(KEY_VALUEFIELD);
        }
        String base = fieldKey.endsWith("text") ? fieldKey.substring(0, fieldKey.length() - 4) : fieldKey;
        return base + "value";
    }

    /** The entry whose rows hold the field (or, failing that, the source fields); null for the header. */
    private static String findEntry(IDataModel model, String... keys) {
        DynamicObject bill = model.getDataEntity();
        for (String key : keys) {
            if (key == null || bill.getDynamicObjectType().getProperty(key) != null) {
                continue;
            }
            for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
                if (property instanceof DynamicCollectionProperty && bill.getDynamicObjectCollection(property.getName())
                        .getDynamicObjectType().getProperty(key) != null) {
                    return property.getName();
                }
            }
        }
        return null;
    }

    /** The entity number a business object value names ("number" of a reference, or the text). */
    private static String getEntityNumber(Object bizObject) {
        if (bizObject instanceof DynamicObject) {
            return ((DynamicObject) bizObject).getString("number");
        }
        return bizObject == null ? "" : String.valueOf(bizObject).trim();
    }

    /** The text shown for a picked record: its named field, else its name, else its number. */
    private static String getRecordText(String entity, Object pk, String fieldName) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (record == null) {
            return String.valueOf(pk);
        }
        for (String key : new String[] {fieldName, "name", "number"}) {
            if (!key.isEmpty() && record.containsProperty(key) && !record.getString(key).isEmpty()) {
                return record.getString(key);
            }
        }
        return String.valueOf(pk);
    }
}
