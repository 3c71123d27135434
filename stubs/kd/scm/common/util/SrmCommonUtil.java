/* Replacement of the shared SCM library: small helpers of bills and lists (keys, selection, repeated rows). */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class SrmCommonUtil {

    /** The primary key of the object as a long; 0 for no object or a key that is not a number. */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        return toLong(obj.getPkValue());
    }

    /**
     * The id of the one bill selected in the list. With no selection, or more than one bill
     * selected, the user gets a tip and the answer is 0.
     */
    public static long getBillSelectedId(IFormView view, BillList billList) {
        ListSelectedRowCollection rows = billList == null ? null : billList.getSelectedRows();
        Object[] pks = rows == null ? new Object[0] : rows.getPrimaryKeyValues();
        if (pks.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "SrmCommonUtil_0", "scm-common", new Object[0]));
            return 0L;
        }
        if (pks.length > 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "SrmCommonUtil_1", "scm-common", new Object[0]));
            return 0L;
        }
        return toLong(pks[0]);
    }

    /**
     * Whether two rows of the entry repeat the same values of the given fields (the null field names
     * are not compared; rows whose compared fields are all empty are not counted). The answer is a
     * map: "succed" (Boolean) is false when rows repeat, and "message" then names the rows (by
     * 1-based row number) and the repeated values.
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field1, String field2,
            String field3) {
        List<String> fields = new ArrayList<>(3);
        for (String field : new String[] {field1, field2, field3}) {
            if (field != null && !field.isEmpty()) {
                fields.add(field);
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        Map<String, Integer> firstRows = new HashMap<>();
        StringBuilder message = new StringBuilder();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder key = new StringBuilder();
            StringBuilder shown = new StringBuilder();
            boolean allEmpty = true;
            for (String field : fields) {
                Object value = row.get(field);
                String text = keyOf(value);
                if (!text.isEmpty()) {
                    allEmpty = false;
                }
                key.append(text).append('|');
                if (shown.length() > 0) {
                    shown.append('/');
                }
                shown.append(captionOf(value));
            }
            if (allEmpty) {
                continue;
            }
            Integer first = firstRows.get(key.toString());
            if (first == null) {
                firstRows.put(key.toString(), i);
            } else {
                message.append(String.format(ResManager.loadKDString("第%1$s行与第%2$s行数据重复：%3$s。",
                        "SrmCommonUtil_2", "scm-common", new Object[0]), i + 1, first + 1, shown));
            }
        }
        result.put("succed", message.length() == 0);
        result.put("message", message.toString());
        return result;
    }

    /** A value as the text its rows are compared by: a reference by its id. */
    private static String keyOf(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return toLong(pk) == 0L ? "" : String.valueOf(pk);
        }
        return value == null ? "" : String.valueOf(value).trim();
    }

    /** A value as the user knows it: a reference by its name, else its number, else its id. */
    private static String captionOf(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            for (String name : new String[] {"name", "number"}) {
                if (obj.containsProperty(name) && !obj.getString(name).isEmpty()) {
                    return obj.getString(name);
                }
            }
            return String.valueOf(obj.getPkValue());
        }
        return value == null ? "" : String.valueOf(value);
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
