/*
 * Replacement of the shared sourcing library: the schemes (or other base data) that a filter
 * configuration offers a bill. The configuration is the pds_extfilter row with the given number
 * (see ExtFilterUtils): its "bizobject" is the entity offered, its condition and extension filters
 * (called with the bill, its project and the parameters) select the rows. A parameter also selects
 * rows directly when the entity has a field of its name (key "indextypeid" reads field "indextype",
 * "biznodenumber" reads "biznode.number"). The rows come sorted as the configuration asks, else in
 * the order they were made. A number that has no configuration offers nothing and restricts nothing.
 */
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SchemeFilterUtils {

    /** Parameter keys that are not field conditions. */
    private static final String[] RESERVED_KEYS = {"number", "view"};

    /** The ids the configuration `number` offers the bill, in order; empty when none. */
    public static List<Long> getAllSchemeIds(DynamicObject billObj, String number, Map<String, Object> paramMap) {
        ExtFilterContext context = new ExtFilterContext();
        context.setBillObj(billObj);
        context.setNumber(number);
        context.setParamMap(paramMap == null ? new HashMap<>() : new HashMap<>(paramMap));
        return getAllSchemeIds(context);
    }

    /** The ids the configuration named by the context's number offers its bill, in order. */
    public static List<Long> getAllSchemeIds(ExtFilterContext context) {
        DynamicObject[] configs = ExtFilterUtils.getConfigs(ExtFilterUtils.EXT_FILTER_ENTITY, context.getNumber());
        if (configs.length == 0) {
            return new ArrayList<>();
        }
        String entity = ExtFilterUtils.getBizObject(configs[0]);
        if (entity.isEmpty()) {
            return new ArrayList<>();
        }
        if (context.getProjectObj() == null) {
            context.setProjectObj(ExtFilterUtils.getProjectObjFromBillObj(context.getBillObj()));
        }
        Map<String, Object> params = new HashMap<>(context.getParamMap());
        StringBuilder orderBy = new StringBuilder();
        QFilter filter = ExtFilterUtils.buildQFilter(configs, context, orderBy);
        for (QFilter condition : getParamConditions(entity, params)) {
            filter.and(condition);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray(),
                orderBy.length() == 0 ? "id" : orderBy.toString())) {
            long id = row.getLong("id");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The first id the configuration offers the bill, or 0. */
    public static long getFirstSchemeId(DynamicObject billObj, String number, Map<String, Object> paramMap) {
        List<Long> ids = getAllSchemeIds(billObj, number, paramMap);
        return ids.isEmpty() ? 0L : ids.get(0);
    }

    /** Limits the F7 to what the configuration offers the bill; a number without configuration leaves it as it is. */
    public static void setSchemeF7Filter(BeforeF7SelectEvent evt, DynamicObject billObj, String number,
            Map<String, Object> paramMap) {
        if (ExtFilterUtils.getConfigs(ExtFilterUtils.EXT_FILTER_ENTITY, number).length == 0) {
            return;
        }
        List<Long> ids = getAllSchemeIds(billObj, number, paramMap);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
    }

    /** Sets the view's field to the first scheme the configuration offers the bill; unchanged when none. */
    public static void setSchemeDefaultValue(IFormView view, DynamicObject billObj, String number, String fieldKey,
            Map<String, Object> paramMap) {
        long schemeId = getFirstSchemeId(billObj, number, paramMap);
        if (schemeId != 0L) {
            view.getModel().setValue(fieldKey, schemeId);
        }
    }

    /**
     * Sets the "scheme" of the entry row to the first scheme that the view's configuration (its
     * entity id) offers for the row's index type; clears it when none. The bill is the view's parent
     * bill (the project), else the view's own.
     */
    public static void autoSetScheme(IFormView view, IDataModel model, int index) {
        Map<String, Object> paramMap = new HashMap<>(2);
        DynamicObject row = model.getEntryRowEntity("entryentity", index);
        DynamicObject indexType = row == null ? null : row.getDynamicObject("indextype");
        paramMap.put("indextypeid", indexType == null ? 0L : indexType.getPkValue());
        autoSetScheme(view, index, paramMap, model);
    }

    /** As autoSetScheme(view, model, index), with the given parameters. */
    public static void autoSetScheme(IFormView view, int index, Map<String, Object> paramMap, IDataModel model) {
        IFormView billView = view.getParentView() == null ? view : view.getParentView();
        DynamicObject billObj = billView.getModel().getDataEntity();
        long schemeId = getFirstSchemeId(billObj, view.getEntityId(), paramMap);
        model.setValue("scheme", schemeId == 0L ? null : schemeId, index);
    }

    /** Conditions on the entity's fields named by the parameters (empty values are skipped). */
    private static List<QFilter> getParamConditions(String entity, Map<String, Object> params) {
        for (String key : RESERVED_KEYS) {
            params.remove(key);
        }
        if (params.isEmpty()) {
            return Collections.emptyList();
        }
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
        List<QFilter> conditions = new ArrayList<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            if (value == null || "".equals(String.valueOf(value).trim())) {
                continue;
            }
            String key = param.getKey();
            String field = null;
            if (properties.containsKey(key)) {
                field = key;
            } else if (key.endsWith("id") && properties.containsKey(key.substring(0, key.length() - 2))) {
                field = key.substring(0, key.length() - 2);
            } else if (key.endsWith("number") && properties.containsKey(key.substring(0, key.length() - 6))) {
                field = key.substring(0, key.length() - 6) + ".number";
            }
            if (field != null) {
                conditions.add(new QFilter(field, "=", value));
            }
        }
        return conditions;
    }
}
