package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the scoring-scheme change page of a bid change.
 */
public class SrcSchemeChgUtils {

    /**
     * The number of a bill template (pds_tplconfig), given as the template object or its id; an
     * empty string when there is none.
     */
    public static String getTemplateNumber(Object templateObj) {
        if (null == templateObj) {
            return "";
        }
        if (templateObj instanceof DynamicObject) {
            DynamicObject template = (DynamicObject) templateObj;
            String number = template.getString("number");
            if (!number.isEmpty()) {
                return number;
            }
            templateObj = template.getPkValue();
        }
        long templateId = PdsCommonUtils.object2Long(templateObj);
        if (templateId == 0L) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne("pds_tplconfig", "number",
                new QFilter("id", "=", templateId).toArray());
        return null == row ? "" : row.getString("number");
    }
}
