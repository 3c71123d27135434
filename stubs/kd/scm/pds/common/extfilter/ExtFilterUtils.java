/*
 * Replacement of the shared sourcing library: extension filters configured as data. A row of a
 * filter configuration entity (pds_extfilter) has a "number", the entity it filters in "bizobject"
 * (an entity number), a saved condition in "filtercondition" (a serialized QFilter), optionally the
 * names of extension filters (IExtFilterPlugin, registered in extplugins.properties) in "extplugin",
 * comma-separated, and a sort in "orderby". The filter of a number is the AND of the conditions and
 * the extension filters' answers of its rows. Also: the project and base data a bill refers to.
 */
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class ExtFilterUtils {

    /** The filter configuration entity. */
    public static final String EXT_FILTER_ENTITY = "pds_extfilter";

    private static final Set<String> SYSTEM_FIELDS = new LinkedHashSet<>();

    static {
        SYSTEM_FIELDS.add("creator");
        SYSTEM_FIELDS.add("modifier");
        SYSTEM_FIELDS.add("auditor");
    }

    /**
     * The filter that the configuration rows numbered `number` of filterEntity give: the AND of their
     * saved conditions and of the filters their extension filters answer. The extension filters get
     * the parameters plus "number" (the filtered entity) and "view". Without any condition the
     * filter matches every row, so a caller can always add to it.
     */
    public static QFilter getExtQFilters(String filterEntity, String number, IFormView view,
            Map<String, Object> paramMap) {
        ExtFilterContext context = new ExtFilterContext();
        context.setNumber(number);
        context.setParamMap(paramMap == null ? new HashMap<>() : new HashMap<>(paramMap));
        if (view != null) {
            context.getParamMap().put("view", view);
        }
        QFilter filter = buildQFilter(getConfigs(filterEntity, number), context, new StringBuilder());
        return filter == null ? matchAll() : filter;
    }

    /**
     * The filter of the configuration rows (those of the context's number, see getConfigs), or null
     * when there are none. The sort an extension filter or the configuration asks for is appended to
     * orderBy.
     */
    static QFilter buildQFilter(DynamicObject[] configs, ExtFilterContext context, StringBuilder orderBy) {
        if (configs.length == 0) {
            return null;
        }
        QFilter result = matchAll();
        for (DynamicObject config : configs) {
            String entity = getBizObject(config);
            if (!entity.isEmpty()) {
                context.getParamMap().put("number", entity);
            } else if (!context.getParamMap().containsKey("number")) {
                context.getParamMap().put("number", context.getNumber());
            }
            String condition = config.getString("filtercondition");
            if (!condition.trim().isEmpty()) {
                result.and(QFilter.fromSerializedString(condition));
            }
            if (orderBy.length() == 0 && !config.getString("orderby").trim().isEmpty()) {
                orderBy.append(config.getString("orderby").trim());
            }
            for (String pluginName : config.getString("extplugin").split(",")) {
                if (pluginName.trim().isEmpty()) {
                    continue;
                }
                List<IExtFilterPlugin> plugins = ExtPluginFactory.getInstance().getExtPluginInstances(pluginName.trim());
                for (IExtFilterPlugin plugin : plugins) {
                    Map<String, Object> answer = plugin.getQFilter(context);
                    if (answer == null) {
                        continue;
                    }
                    Object qfilter = answer.get("qfilter");
                    if (qfilter instanceof QFilter) {
                        result.and((QFilter) qfilter);
                    }
                    Object sort = answer.get("orderby");
                    if (sort != null && !String.valueOf(sort).trim().isEmpty()) {
                        orderBy.setLength(0);
                        orderBy.append(String.valueOf(sort).trim());
                    }
                }
            }
        }
        return result;
    }

    /** The configuration rows with the number, in the order they were made. */
    static DynamicObject[] getConfigs(String filterEntity, String number) {
        if (number == null || number.trim().isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(filterEntity, "id,number,bizobject,filtercondition,extplugin,orderby",
                new QFilter("number", "=", number).toArray(), "id");
    }

    /** The entity number a configuration row filters ("bizobject", a number or a reference with one). */
    static String getBizObject(DynamicObject config) {
        Object value = config.get("bizobject");
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return value == null ? "" : String.valueOf(value).trim();
    }

    /** A filter every row passes. */
    static QFilter matchAll() {
        return new QFilter("1", "=", 1);
    }

    /**
     * Matches a text field that holds the value, either as its whole value or as one item of a
     * multi-select value (stored as ",a,b,").
     */
    public static QFilter getStringFilter(String fieldName, String value) {
        QFilter filter = new QFilter(fieldName, "=", value);
        if (value != null && !value.isEmpty()) {
            filter.or(fieldName, "like", "%," + value + ",%");
        }
        return filter;
    }

    /**
     * The sourcing project of a bill: the bill itself when it is a project; else the project its
     * "project" (or "projectf7") field refers to; else the project with the bill's own id (sourcing
     * bills share their project's id). The project is loaded whole; null when there is none.
     */
    public static DynamicObject getProjectObjFromBillObj(DynamicObject billObj) {
        if (billObj == null) {
            return null;
        }
        if ("src_project".equals(billObj.getDataEntityType().getName())) {
            return billObj;
        }
        DynamicObject reference = null;
        Object projectId = null;
        for (String key : new String[] {"project", "projectf7"}) {
            if (hasProperty(billObj, key)) {
                reference = billObj.getDynamicObject(key);
                projectId = reference == null ? null : reference.getPkValue();
                break;
            }
        }
        if (reference == null && projectId == null) {
            projectId = billObj.getPkValue();
        }
        if (projectId == null || "0".equals(String.valueOf(projectId))) {
            return reference;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        return projectObj == null ? reference : projectObj;
    }

    /** The base data the bill's field refers to, else the one its project's field refers to, else null. */
    public static DynamicObject getBaseObjFromBillObj(DynamicObject billObj, String fieldName) {
        if (billObj == null) {
            return null;
        }
        if (hasProperty(billObj, fieldName) && billObj.getDynamicObject(fieldName) != null) {
            return billObj.getDynamicObject(fieldName);
        }
        DynamicObject projectObj = getProjectObjFromBillObj(billObj);
        if (projectObj == null || projectObj == billObj || !hasProperty(projectObj, fieldName)) {
            return null;
        }
        return projectObj.getDynamicObject(fieldName);
    }

    /** The id of the business node (pds_biznode) whose "bizobject" is the entity, or 0. */
    public static long getBizNodeId(String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne("pds_biznode", "id",
                new QFilter("bizobject", "=", entityName).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * The match fields of a pattern form: the base-data fields it fills (header fields, then the
     * entries' fields, as "entry.field"), after their count in two digits, e.g.
     * "02:project,entryentity.package". Sorting the texts descending puts the pattern that matches
     * on most fields first. The pattern filters registered under pluginName read the same fields.
     */
    public static String getMatchFields(IFormView view, String pluginName) {
        DynamicObject billObj = view.getModel().getDataEntity(true);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : billObj.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = billObj.get(name);
            if (SYSTEM_FIELDS.contains(name)) {
                continue;
            }
            if (value instanceof DynamicObject) {
                fields.add(name);
            } else if (value instanceof DynamicObjectCollection) {
                addEntryFields(name, (DynamicObjectCollection) value, fields);
            }
        }
        return String.format("%02d", fields.size()) + ':' + String.join(",", fields);
    }

    private static void addEntryFields(String entryName, DynamicObjectCollection rows, List<String> fields) {
        boolean multiValue = false;
        Set<String> filled = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                String name = property.getName();
                if ("fbasedataid".equals(name) && row.get(name) != null) {
                    multiValue = true;
                } else if (row.get(name) instanceof DynamicObject) {
                    filled.add(entryName + '.' + name);
                }
            }
        }
        if (multiValue) {
            fields.add(entryName);
        } else {
            fields.addAll(filled);
        }
    }

    static boolean hasProperty(DynamicObject obj, String name) {
        return obj.getDataEntityType().getProperties().containsKey(name);
    }
}
