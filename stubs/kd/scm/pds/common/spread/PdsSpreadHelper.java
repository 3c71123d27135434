/* Replacement of the shared sourcing library: finds the entry grid an extension handler works on. */
package kd.scm.pds.common.spread;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class PdsSpreadHelper {

    /**
     * The grid builder of the entry the context works on: the context's entry (getEntryEntityId, else
     * parameter "entryKey"), else the entry that holds the field of parameter "buttonFieldKey". Null
     * when the context has no view or no entry can be told.
     */
    public static PdsEntryGridBuilder getEntryGridBuilder(ExtPluginContext context) {
        if (context == null || context.getView() == null) {
            return null;
        }
        IFormView view = context.getView();
        String entryKey = context.getEntryEntityId();
        if (isBlank(entryKey) && context.getParamMap().get("entryKey") != null) {
            entryKey = String.valueOf(context.getParamMap().get("entryKey"));
        }
        if (isBlank(entryKey)) {
            entryKey = getEntryOfField(view.getModel(), (String) context.getParamMap().get("buttonFieldKey"));
        }
        return isBlank(entryKey) ? null : new PdsEntryGridBuilder(view, entryKey);
    }

    /** The entry whose rows hold the field, or null for a header field or an unknown one. */
    private static String getEntryOfField(IDataModel model, String fieldKey) {
        if (isBlank(fieldKey)) {
            return null;
        }
        IDataEntityProperty property = model.getProperty(fieldKey);
        IDataEntityType parent = property == null ? null : property.getParent();
        if (parent == null || parent == model.getDataEntity().getDynamicObjectType()) {
            return null;
        }
        return parent.getName();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
