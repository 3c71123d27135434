/*
 * Opens the follow-up, urge or response forms. The three public entry points pass their operation
 * name and default form to openForm. openForm reads the "opkey" parameter and returns unless its
 * part before "|" equals that operation. It then copies the parameters, adds bill fields, and
 * opens either a filtered supplier list for srm_supplier or bd_supplier, or a dynamic page in a
 * new main tab.
 */
package kd.scm.src.common.bizurge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 业务跟进、商务催告、应答跟进：按操作标识打开对应的表单。操作标识形如 “businessquery|srm_supplier”，
 * “|” 前为操作，后为要打开的表单；没有 “|” 时打开该操作的默认表单。
 */
public class SrcBizUrgeUtils {

    public static final String BUSINESS_QUERY = "businessquery";

    public static final String BUSINESS_URGE = "businessurge";

    public static final String CONFORM_QUERY = "conformquery";

    /** 业务跟进的默认表单 */
    public static final String BUSINESS_QUERY_FORM = "src_businessquery";

    /** 商务催告的默认表单 */
    public static final String BUSINESS_URGE_FORM = "src_businessurge";

    /** 应答跟进的默认表单 */
    public static final String CONFORM_QUERY_FORM = "src_conformquery";

    /**
     * 业务跟进：操作为 businessquery 时打开跟进表单；跟进对象为供应商时打开该项目开标供应商的供应商列表。
     */
    public static void businessQuery(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {
        openForm(view, paramMap, billObj, BUSINESS_QUERY, BUSINESS_QUERY_FORM);
    }

    /**
     * 商务催告：操作为 businessurge 时打开催告表单。
     */
    public static void businessUrge(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {
        openForm(view, paramMap, billObj, BUSINESS_URGE, BUSINESS_URGE_FORM);
    }

    /**
     * 应答跟进：操作为 conformquery 时打开应答跟进表单。
     */
    public static void conformQuery(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {
        openForm(view, paramMap, billObj, CONFORM_QUERY, CONFORM_QUERY_FORM);
    }

    private static void openForm(IFormView view, Map<String, Object> paramMap, DynamicObject billObj,
            String operation, String defaultForm) {
        // A null map or a missing opkey gives "", whose first part never equals an operation name,
        // so nothing opens and the map is never copied.
        String opKey = paramMap == null || paramMap.get("opkey") == null ? "" : String.valueOf(paramMap.get("opkey"));
        // The key is split on a literal "|". For example, "businessquery|srm_supplier" gives
        // "businessquery" and "srm_supplier".
        String[] keys = opKey.split("\\|");
        if (!operation.equals(keys[0])) {
            return;
        }
        // A missing or blank second part means the default form. For example, "businessurge" opens
        // src_businessurge.
        String formId = keys.length > 1 && !keys[1].trim().isEmpty() ? keys[1].trim() : defaultForm;
        // Extra entries go into a copy, so the caller's map is not changed.
        Map<String, Object> params = new HashMap<>(paramMap);
        if (billObj != null) {
            params.put("billid", billObj.getPkValue());
            params.put("billno", getText(billObj, "billno"));
            params.put("bidname", getText(billObj, "bidname"));
        }
        // The two supplier forms open as a list limited to the project's bid-open suppliers, not
        // as a page.
        if ("srm_supplier".equals(formId) || "bd_supplier".equals(formId)) {
            openSupplierList(view, formId, params);
            return;
        }
        OpenFormUtils.openDynamicPage(view, formId, ShowType.MainNewTabPage, params, null);
    }

    /**
     * 打开项目开标供应商的供应商列表；项目没有开标供应商时提示。
     */
    private static void openSupplierList(IFormView view, String formId, Map<String, Object> params) {
        // The project id comes only from the caller's "projectid" parameter; a missing value means
        // no suppliers and a tip.
        Object projectId = params.get("projectid");
        Set<Object> supplierIds = new HashSet<>();
        if (projectId != null) {
            for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "supplier.id",
                    new QFilter("billid", "=", projectId).toArray())) {
                // Zero supplier ids are dropped, and the set removes duplicates across packages.
                if (row.getLong("supplier.id") != 0L) {
                    supplierIds.add(row.getLong("supplier.id"));
                }
            }
        }
        // With no suppliers, a tip is shown and no list opens.
        if (supplierIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该寻源项目没有供应商。", "SrcBizUrgeUtils_0",
                    "scm-src-common", new Object[0]));
            return;
        }
        OpenFormUtils.openListPage(view, formId, ShowType.MainNewTabPage, params,
                new QFilter("id", "in", supplierIds), null);
    }

    private static String getText(DynamicObject billObj, String field) {
        // A field the bill's type does not have gives "" instead of being read.
        if (!billObj.getDataEntityType().getProperties().containsKey(field)) {
            return "";
        }
        String text = billObj.getString(field);
        return text == null ? "" : text;
    }
}
