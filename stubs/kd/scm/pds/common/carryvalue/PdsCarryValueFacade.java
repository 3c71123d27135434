/* Replacement of the shared sourcing library: carries a bill's field values into the component pages of the bill. */
package kd.scm.pds.common.carryvalue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * When a field of a sourcing bill changes (its flow "srctype", currency, tax type...), the component
 * pages of the bill take the new value: a page that has a field of the same key gets the value, and
 * when the value is base data (the flow, for one) the page also gets the values that the base data
 * holds for the page's other fields of the same keys (its defaults), except the base data's own
 * keys, names and system fields.
 */
public class PdsCarryValueFacade {

    /** Fields of base data that describe the record itself and are never carried. */
    private static final Set<String> NOT_CARRIED = new HashSet<>(Arrays.asList("id", "number", "name", "masterid",
            "status", "enable", "creator", "modifier", "createtime", "modifytime", "billno", "billstatus",
            "auditor", "auditdate", "seq", "issyspreset", "description"));

    /**
     * Carries the value of the bill's field fieldKey into the open component pages compKeys of the
     * bill in billView; all the components of the bill's template when compKeys is null.
     */
    public static void carryValueToComponent(IFormView billView, String fieldKey, List<String> compKeys) {
        if (billView == null || fieldKey == null) {
            return;
        }
        DynamicObject bill = billView.getModel().getDataEntity(true);
        if (bill == null) {
            return;
        }
        Object value = bill.get(fieldKey);
        List<String> keys = compKeys != null ? compKeys : TemplateUtil.getCompKeyListByTplEntry(bill, false);
        if (keys == null) {
            return;
        }
        for (String compKey : keys) {
            IFormView compView = ComponentUtils.getCompViewByParentView(billView, compKey);
            if (compView != null && compView != billView) {
                carryValue(compView, fieldKey, value);
            }
        }
    }

    private static void carryValue(IFormView compView, String fieldKey, Object value) {
        DynamicObject compObj = compView.getModel().getDataEntity();
        if (compObj == null) {
            return;
        }
        DynamicObjectType compType = compObj.getDynamicObjectType();
        if (compType.getProperty(fieldKey) != null) {
            compView.getModel().setValue(fieldKey, value);
        }
        if (!(value instanceof DynamicObject)) {
            return;
        }
        DynamicObject baseObj = (DynamicObject) value;
        for (IDataEntityProperty property : baseObj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty || !baseObj.getValues().containsKey(name)
                    || NOT_CARRIED.contains(name)
                    || name.equals(fieldKey) || compType.getProperty(name) == null
                    || compType.getProperty(name) instanceof DynamicCollectionProperty) {
                continue;
            }
            compView.getModel().setValue(name, baseObj.get(name));
        }
    }
}
