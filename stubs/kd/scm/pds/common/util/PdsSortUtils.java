/*
 * Replacement of the shared sourcing library: sorts rows in place by an order string
 * ("field1 asc,field2 desc"; a field may be a path such as "supplier.number") and numbers them
 * again (seq 1..n). Empty values sort first. The answer is a context whose succed tells whether the
 * rows could be sorted and whose message says why not.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class PdsSortUtils {

    public static ExtPluginContext sortDynamicObjectCollection(DynamicObjectCollection rows, String orderBy) {
        ExtPluginContext context = new ExtPluginContext();
        context.setSucced(true);
        if (rows == null || rows.size() < 2 || orderBy == null || orderBy.trim().isEmpty()) {
            return context;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            Comparator<DynamicObject> next = (left, right) -> compare(left.get(field), right.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator == null) {
            return context;
        }
        try {
            List<DynamicObject> sorted = new ArrayList<>(rows);
            sorted.sort(comparator);
            rows.clear();
            for (int i = 0; i < sorted.size(); i++) {
                DynamicObject row = sorted.get(i);
                row.set("seq", i + 1);
                rows.add(row);
            }
        } catch (RuntimeException e) {
            context.setSucced(false);
            context.setMessage("排序失败：" + orderBy + "，" + e.getMessage());
        }
        return context;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        boolean leftEmpty = left == null || "".equals(left.toString());
        boolean rightEmpty = right == null || "".equals(right.toString());
        if (leftEmpty || rightEmpty) {
            return leftEmpty == rightEmpty ? 0 : (leftEmpty ? -1 : 1);
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Comparable && left.getClass().equals(right.getClass())) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }
}
