/*
 * Replacement of the shared sourcing library: the default values configured per business node.
 * A pds_defaultconfig row holds, for a bill entity ("entitykey"), a component ("compkey") and a
 * field ("fieldkey"), the "defaultvalue"; its "biztype", when filled, must match the caller's.
 * For the bill's own fields (setDefaultValue) the component is empty or the bill entity itself,
 * and a filled "srctype" (source flow id) must match the bill's srctype.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsDefaultConfigUtil {

    /** The configured default, or null when none applies. */
    public static Object getDefaultValue(DynamicObject billObj, String entityKey, String compKey, String fieldKey,
            QFilter extFilter, Map<String, Object> paramMap) {
        QFilter filter = new QFilter("entitykey", "=", entityKey);
        filter.and("compkey", "=", compKey);
        filter.and("fieldkey", "=", fieldKey);
        filter.and(extFilter);
        for (DynamicObject row : QueryServiceHelper.query("pds_defaultconfig", "biztype,defaultvalue",
                filter.toArray(), "seq")) {
            String biztype = row.getString("biztype");
            Object wanted = paramMap == null ? null : paramMap.get("biztype");
            if (biztype.isEmpty() || biztype.equals(wanted == null ? "" : wanted.toString())) {
                return row.get("defaultvalue");
            }
        }
        return null;
    }

    /**
     * Sets each of the bill's fields that has a configured default for the view's entity to that
     * default (the first matching row per field). Returns how many fields were set.
     */
    public static int setDefaultValue(IFormView view) {
        String entityKey = view.getEntityId();
        IDataModel model = view.getModel();
        DynamicObject billObj = model.getDataEntity();
        String billBiztype = billObj.containsProperty("biztype") ? billObj.getString("biztype") : "";
        String billSrctype = billObj.containsProperty("srctype") ? billObj.getString("srctype") : "";
        QFilter filter = new QFilter("entitykey", "=", entityKey);
        filter.and(new QFilter("compkey", "=", "").or("compkey", "=", entityKey));
        Set<String> done = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pds_defaultconfig", "fieldkey,biztype,srctype,defaultvalue",
                filter.toArray(), "seq")) {
            String fieldKey = row.getString("fieldkey");
            String biztype = row.getString("biztype");
            String srctype = row.getString("srctype");
            if (fieldKey.isEmpty() || done.contains(fieldKey)
                    || (!biztype.isEmpty() && !biztype.equals(billBiztype))
                    || (!srctype.isEmpty() && !"0".equals(srctype) && !srctype.equals(billSrctype))) {
                continue;
            }
            model.setValue(fieldKey, row.get("defaultvalue"));
            view.updateView(fieldKey);
            done.add(fieldKey);
        }
        return done.size();
    }
}
