/*
 * Replacement of the shared sourcing library: the configuration of a component's fields and the
 * template a component was set up for. A component configuration (pds_compconfig) names the
 * component in "compkey" and, optionally, the template ("template") or bill entity ("bizobject")
 * it applies to; its rows "entryentity" flag each field (entrykey, fieldkey, fieldname) with
 * isimport, isexport, iseditable and ismustinput.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsCompConfigUtil {

    /** The component configuration entity. */
    public static final String COMP_CONFIG_ENTITY = "pds_compconfig";

    /**
     * The fields of the component's entry whose flag (isimport, isexport, iseditable, ismustinput)
     * has the value given, in the configuration of the bill: the configuration of the component for
     * the bill's template, else for the bill's entity, else for any bill. Empty when none; a list
     * the caller may change.
     */
    public static List<String> getPros(DynamicObject billObj, String compKey, String entryKey, String flagField,
            boolean flagValue) {
        List<String> pros = new ArrayList<>();
        DynamicObject config = getCompConfig(billObj, compKey);
        if (config == null) {
            return pros;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String rowEntry = row.getString("entrykey");
            if (entryKey != null && !rowEntry.isEmpty() && !entryKey.equals(rowEntry)) {
                continue;
            }
            String fieldKey = row.getString("fieldkey");
            if (!fieldKey.isEmpty() && row.getBoolean(flagField) == flagValue && !pros.contains(fieldKey)) {
                pros.add(fieldKey);
            }
        }
        return pros;
    }

    /**
     * The required fields of the component configuration with this id: "entry.field" (or "field"
     * for a header field) -> the field's name (its key when it has none).
     */
    public static Map<String, String> getMustInputValByCompConfig(Object compConfigId) {
        Map<String, String> mustInputs = new LinkedHashMap<>();
        long configId = PdsCommonUtils.object2Long(compConfigId);
        DynamicObject config = configId == 0L ? null : BusinessDataServiceHelper.loadSingle(configId,
                COMP_CONFIG_ENTITY);
        if (config == null) {
            return mustInputs;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String fieldKey = row.getString("fieldkey");
            if (fieldKey.isEmpty() || !row.getBoolean("ismustinput")) {
                continue;
            }
            String entryKey = row.getString("entrykey");
            String fieldName = row.getString("fieldname");
            mustInputs.put(entryKey.isEmpty() ? fieldKey : entryKey + '.' + fieldKey,
                    fieldName.isEmpty() ? fieldKey : fieldName);
        }
        return mustInputs;
    }

    /** Whether the component view is shown in a sourcing project (src_project). */
    public static boolean parentIsProject(IFormView view) {
        IFormView parentView = view == null ? null : view.getParentView();
        return parentView != null && "src_project".equals(parentView.getEntityId());
    }

    /**
     * Whether the template of the bill the component is shown in was changed since the bill was
     * stored: the bill's template differs from the stored bill's, or the bill is not stored yet and
     * has a template.
     */
    public static boolean isTemplateChanged(IFormView view) {
        IFormView parentView = view == null ? null : view.getParentView();
        if (parentView == null || parentView.getModel() == null || parentView.getModel().getDataEntity() == null) {
            return false;
        }
        DynamicObject billObj = parentView.getModel().getDataEntity();
        long templateId = PdsCommonUtils.object2Long(billObj.get("template"));
        long billId = PdsCommonUtils.getPkValue(billObj);
        DynamicObject stored = billId == 0L ? null : QueryServiceHelper.queryOne(parentView.getEntityId(),
                "id,template", new QFilter("id", "=", billId).toArray());
        if (stored == null) {
            return templateId != 0L;
        }
        return stored.getLong("template") != templateId;
    }

    private static DynamicObject getCompConfig(DynamicObject billObj, String compKey) {
        if (compKey == null) {
            return null;
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load(COMP_CONFIG_ENTITY, "id",
                new QFilter("compkey", "=", compKey).toArray());
        if (configs.length == 0) {
            return null;
        }
        long templateId = billObj == null ? 0L : PdsCommonUtils.object2Long(billObj.get("template"));
        String entityName = billObj == null ? "" : billObj.getDataEntityType().getName();
        DynamicObject forEntity = null;
        DynamicObject forAny = null;
        for (DynamicObject config : configs) {
            long configTemplate = PdsCommonUtils.object2Long(config.get("template"));
            String configEntity = PdsCommonUtils.object2String(config.get("bizobject"), "");
            if (templateId != 0L && configTemplate == templateId) {
                return config;
            }
            if (configTemplate == 0L && !configEntity.isEmpty() && configEntity.equals(entityName)
                    && forEntity == null) {
                forEntity = config;
            }
            if (configTemplate == 0L && configEntity.isEmpty() && forAny == null) {
                forAny = config;
            }
        }
        if (forEntity != null) {
            return forEntity;
        }
        return forAny != null ? forAny : configs[0];
    }
}
