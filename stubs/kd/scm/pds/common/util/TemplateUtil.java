/*
 * Replacement of the shared sourcing library: the component templates of sourcing bills. A bill
 * names its template (pds_tplconfig) in "template". A template lists its components in the rows
 * "compentry" (bizobject: the bill entity; component: the component's registration, whose
 * "number" is the component's form id); a template flagged "isattachpurlist" also shows the
 * components of the flow's purchase-list template. A project keeps the components of all the
 * templates of its flow in the rows "tplentry" (tmp_template, tmp_bizobject, tmp_component;
 * srctplid set on the rows of an attached purchase-list template). The data of a component of a
 * bill is stored under the component's entity with the bill's id.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

public class TemplateUtil {

    /** The template entity. */
    public static final String TEMPLATE_ENTITY = "pds_tplconfig";

    /** The entry a component is loaded into when the caller names none. */
    private static final String DEFAULT_ENTRY = "entryentity";

    /** The purchase-list components (forms that show a bill's purchase list). */
    private static final List<String> PURLIST_COMP_KEYS = Arrays.asList("src_purlist_stand", "src_purlist02",
            "src_purlist_item");

    /** The components of the bill's template, those of an attached purchase-list template included. */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, true);
    }

    /**
     * The components of the bill's template, in their order: the project's "tplentry" rows of the
     * template (those of an attached purchase-list template only with isAttachPurlist), or, when the
     * project keeps none, the template's own component rows. Empty without a template.
     */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj, boolean isAttachPurlist) {
        Set<String> compKeys = new LinkedHashSet<>();
        long templateId = billObj == null ? 0L : PdsCommonUtils.object2Long(billObj.get("template"));
        if (templateId == 0L) {
            return new ArrayList<>(compKeys);
        }
        for (DynamicObject row : getTplEntryRows(billObj)) {
            if (PdsCommonUtils.object2Long(row.get("tmp_template")) != templateId) {
                continue;
            }
            if (!isAttachPurlist && PdsCommonUtils.object2Long(row.get("srctplid")) != 0L) {
                continue;
            }
            addCompKey(compKeys, row, "tmp_component");
        }
        if (compKeys.isEmpty()) {
            compKeys.addAll(getTemplateCompKeys(templateId, billObj.get("template")));
        }
        return new ArrayList<>(compKeys);
    }

    /** The components of all the templates of the project's flow (its "tplentry" rows), each once. */
    public static List<String> getAllCompKeyListByTplEntry(DynamicObject projectObj) {
        Set<String> compKeys = new LinkedHashSet<>();
        if (projectObj == null) {
            return new ArrayList<>(compKeys);
        }
        for (DynamicObject row : getTplEntryRows(projectObj)) {
            addCompKey(compKeys, row, "tmp_component");
        }
        compKeys.addAll(getCompKeyListByTplEntry(projectObj, true));
        return new ArrayList<>(compKeys);
    }

    /** The components the bill's template itself lists (its "compentry" rows), in their order. */
    public static List<String> getCompKeyList(DynamicObject billObj) {
        long templateId = billObj == null ? 0L : PdsCommonUtils.object2Long(billObj.get("template"));
        if (templateId == 0L) {
            return new ArrayList<>();
        }
        return new ArrayList<>(getTemplateCompKeys(templateId, billObj.get("template")));
    }

    /** The purchase-list components. */
    public static Set<String> getPurListCompKeySet() {
        return new LinkedHashSet<>(PURLIST_COMP_KEYS);
    }

    /** The data of the bill's component (stored under the component's entity with the bill's id); null when none. */
    public static DynamicObject getCompData(DynamicObject billObj, String compKey) {
        if (billObj == null) {
            return null;
        }
        return getComponentData(String.valueOf(billObj.getPkValue()), compKey);
    }

    /**
     * The data of the component of the bill with this id: the component's object with the bill's id,
     * else the one whose "parentid" names the bill; null when none.
     */
    public static DynamicObject getComponentData(String billId, String compKey) {
        long id = PdsCommonUtils.object2Long(billId);
        if (id == 0L || compKey == null) {
            return null;
        }
        DynamicObject compObj = BusinessDataServiceHelper.loadSingle(id, compKey);
        if (compObj != null) {
            return compObj;
        }
        return BusinessDataServiceHelper.loadSingle(compKey, "id",
                new QFilter("parentid", "=", id).toArray());
    }

    /** Loads the rows of the entity that pass the filter into the view's "entryentity" (emptied first). */
    public static void loadCompEntryData(IFormView view, String entityName, QFilter filter, Set<String> excludedFields,
            String orderBy) {
        loadCompEntryData(view, entityName, filter, excludedFields, DEFAULT_ENTRY, orderBy, false);
    }

    /**
     * Loads the rows of the entity that pass the filter, in the order given, into the view's entry
     * ("entryentity" when none is named): after the rows it has when isAppend, else in place of
     * them. A row takes the source's values but the excluded fields (its id unless "id" is
     * excluded), copies of multi-select rows, and the link to its source: srcentryid, srcbillid and
     * srcentitykey.
     */
    public static void loadCompEntryData(IFormView view, String entityName, QFilter filter, Set<String> excludedFields,
            String entryKey, String orderBy, boolean isAppend) {
        if (view == null || view.getModel() == null || entityName == null) {
            return;
        }
        IDataModel model = view.getModel();
        String entry = entryKey == null || entryKey.trim().isEmpty() ? DEFAULT_ENTRY : entryKey;
        if (!isAppend) {
            model.deleteEntryData(entry);
        }
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : orderBy;
        DynamicObject[] sources = BusinessDataServiceHelper.load(entityName, "id",
                filter == null ? null : filter.toArray(), order);
        PdsCommonUtils.addEntryRows(model, entry, entityName, sources, excludedFields);
    }

    /**
     * Gives the bill the default template of the business node (pds_biznode with this number): the
     * node's template flagged "isdefault", else its first by number.
     */
    public static void setDefaultTemplate(IDataModel model, String bizNodeNumber) {
        if (model == null || bizNodeNumber == null) {
            return;
        }
        QFilter filter = new QFilter("biznode.number", "=", bizNodeNumber);
        DynamicObject chosen = null;
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE_ENTITY, "id,isdefault", filter.toArray(),
                "number")) {
            if (chosen == null || (row.getBoolean("isdefault") && !chosen.getBoolean("isdefault"))) {
                chosen = row;
            }
        }
        if (chosen != null) {
            model.setValue("template", chosen.getLong("id"));
        }
    }

    /** The "tplentry" rows of the bill, else of its project; empty when neither keeps any. */
    private static List<DynamicObject> getTplEntryRows(DynamicObject billObj) {
        List<DynamicObject> rows = new ArrayList<>();
        if (billObj.containsProperty("tplentry")) {
            rows.addAll(billObj.getDynamicObjectCollection("tplentry"));
        }
        if (rows.isEmpty()) {
            DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(billObj);
            if (projectObj != null && projectObj != billObj && projectObj.containsProperty("tplentry")) {
                rows.addAll(projectObj.getDynamicObjectCollection("tplentry"));
            }
        }
        return rows;
    }

    /** The components the template lists in its "compentry" rows. */
    private static Set<String> getTemplateCompKeys(long templateId, Object templateRef) {
        Set<String> compKeys = new LinkedHashSet<>();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_ENTITY);
        if (template == null && templateRef instanceof DynamicObject) {
            template = (DynamicObject) templateRef;
        }
        if (template == null || !template.containsProperty("compentry")) {
            return compKeys;
        }
        DynamicObjectCollection rows = template.getDynamicObjectCollection("compentry");
        for (DynamicObject row : rows) {
            addCompKey(compKeys, row, "component");
        }
        return compKeys;
    }

    private static void addCompKey(Set<String> compKeys, DynamicObject row, String field) {
        DynamicObject component = row.getDynamicObject(field);
        String compKey = component == null ? "" : component.getString("number");
        if (!compKey.isEmpty()) {
            compKeys.add(compKey);
        }
    }
}
