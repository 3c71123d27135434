/* Replacement of the shared SCM library: the default table data handle; reads an entity's rows and lays them out by a pbd_tableconfig scheme. */
package kd.scm.common.tableconfig;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds a table from the rows of the context's entity that pass its filter. The columns come
 * from the table scheme pbd_tableconfig whose number is the context's tableConfigNumber (entry
 * "entryentity": fieldkey, a property path such as "supplier.name"; fieldname, the title;
 * ishide), in entry order; without a scheme every plain property of the rows is a column, titled
 * by its key. Columns named in the user setting "hideFields" are left out. The result is the JSON
 * text {"entityKey", "billId", "columns": [{"key", "title"}], "data": [{key: text}]}.
 */
public class PbdDefaultDataHandle implements IPbdDataHandle {

    @Override
    public TableResult<String> handle(TableContext context) {
        if (context == null || context.getEntityKey() == null || context.getEntityKey().trim().isEmpty()) {
            return TableResult.failure("No entity is named for the table.");
        }
        QFilter[] filters = context.getDataFilter() == null ? new QFilter[0] : new QFilter[] {context.getDataFilter()};
        Map<String, String> columns = getSchemeColumns(context.getTableConfigNumber());
        DynamicObject[] rows = BusinessDataServiceHelper.load(context.getEntityKey(), getSelectFields(columns), filters);
        if (columns.isEmpty() && rows.length > 0) {
            columns = getPropertyColumns(rows[0]);
        }
        Set<String> hidden = getHiddenFields(context.getUserConfigParams());

        JSONArray columnArray = new JSONArray();
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (hidden.contains(column.getKey())) {
                continue;
            }
            JSONObject columnObj = new JSONObject();
            columnObj.put("key", column.getKey());
            columnObj.put("title", column.getValue());
            columnArray.add(columnObj);
            keys.add(column.getKey());
        }
        JSONArray dataArray = new JSONArray();
        for (DynamicObject row : rows) {
            JSONObject rowObj = new JSONObject();
            rowObj.put("id", String.valueOf(row.getPkValue()));
            for (String key : keys) {
                rowObj.put(key, toText(row.get(key)));
            }
            dataArray.add(rowObj);
        }
        JSONObject table = new JSONObject();
        table.put("entityKey", context.getEntityKey());
        table.put("billId", context.getBillId());
        table.put("columns", columnArray);
        table.put("data", dataArray);
        return TableResult.success(JSON.toJSONString(table));
    }

    /** Column key to title, in the scheme's entry order; empty without a scheme. */
    private Map<String, String> getSchemeColumns(String tableConfigNumber) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        if (tableConfigNumber == null || tableConfigNumber.trim().isEmpty()) {
            return columns;
        }
        QFilter filter = new QFilter("number", "=", tableConfigNumber);
        DynamicObjectCollection schemeRows = QueryServiceHelper.query("pbd_tableconfig",
                "entryentity.fieldkey,entryentity.fieldname,entryentity.ishide", filter.toArray(), "entryentity.seq");
        for (DynamicObject schemeRow : schemeRows) {
            String key = schemeRow.getString("entryentity.fieldkey");
            if (key.trim().isEmpty() || schemeRow.getBoolean("entryentity.ishide")) {
                continue;
            }
            String title = schemeRow.getString("entryentity.fieldname");
            columns.put(key, title.trim().isEmpty() ? key : title);
        }
        return columns;
    }

    private static String getSelectFields(Map<String, String> columns) {
        Set<String> fields = new java.util.LinkedHashSet<String>();
        fields.add("id");
        for (String key : columns.keySet()) {
            int dot = key.indexOf('.');
            fields.add(dot > 0 ? key.substring(0, dot) : key);
        }
        return String.join(",", fields);
    }

    /** Every plain property of the row (not its id, not its entries) titled by its key. */
    private static Map<String, String> getPropertyColumns(DynamicObject row) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof DynamicCollectionProperty) {
                continue;
            }
            columns.put(name, name);
        }
        return columns;
    }

    private static Set<String> getHiddenFields(Map<String, Object> userConfigParams) {
        Set<String> hidden = new HashSet<String>();
        Object value = userConfigParams == null ? null : userConfigParams.get("hideFields");
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                hidden.add(String.valueOf(item));
            }
        } else if (value instanceof String) {
            hidden.addAll(Arrays.asList(((String) value).split(",")));
        }
        return hidden;
    }

    /** The text a cell shows: a reference by its name (else number, else id), numbers plain, dates in full. */
    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object name = ref.get("name");
            if (name != null && !name.toString().isEmpty()) {
                return name.toString();
            }
            Object number = ref.get("number");
            return number != null && !number.toString().isEmpty() ? number.toString() : String.valueOf(ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            StringBuilder text = new StringBuilder();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                Object ref = item.get("fbasedataid");
                if (text.length() > 0) {
                    text.append('，');
                }
                text.append(toText(ref == null ? item : ref));
            }
            return text.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }
}
