/* Replacement of the shared sourcing library: the filters of the supplier pickers of sourcing bills. */
package kd.scm.pds.common.supplierfilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * A supplier picker shows every supplier in use, whatever its organisation; a configured supplier
 * filter (a pds_extfilter configuration, see SchemeFilterUtils) can narrow it for a project.
 */
public class SupplierFilterUtils {

    /** The sourcing application, whose parameters are read. */

    /** The parameter that names the kind of supplier that is invited (e.g. "bd_supplier"). */
    private static final String PARAM_INVITE_SUPPLIER_TYPE = "invitesuppliertype";

    /**
     * Lets the picker show all suppliers, leaving out only the disabled ones ("enable" "0" or
     * false).
     */
    public static void addShowAllSupFilter(BeforeF7SelectEvent evt) {
        evt.addCustomQFilter(new QFilter("enable", "!=", "0"));
    }

    /**
     * The kind of supplier the application invites (its parameter "invitesuppliertype"), or null
     * when it is not set; it names the supplier filter of a bill, "<entity>_<kind>_filter".
     */
    public static String inviteSupplierType() {
        Object type = ParamUtil.getParamObj(PdsParameterUtils.APP_ID, PARAM_INVITE_SUPPLIER_TYPE);
        if (type == null || String.valueOf(type).trim().isEmpty()) {
            return null;
        }
        return String.valueOf(type).trim();
    }

    /**
     * Limits the supplier picker to the suppliers that the filter configuration filterKey offers
     * the bill (its condition and extension filters, with the parameters). A key that has no
     * configuration leaves the picker as it is. "ismustinput" (a typed-in supplier must exist) is
     * a setting of the picker, not a condition.
     */
    public static void setSupplierF7Filter(BeforeF7SelectEvent evt, DynamicObject billObj, String filterKey,
            Map<String, Object> paramMap) {
        Map<String, Object> params = paramMap == null ? new HashMap<>() : new HashMap<>(paramMap);
        Object mustInput = params.remove("ismustinput");
        if (filterKey == null || !QueryServiceHelper.exists(ExtFilterUtils.EXT_FILTER_ENTITY,
                new QFilter("number", "=", filterKey).toArray())) {
            return;
        }
        List<Long> supplierIds = SchemeFilterUtils.getAllSchemeIds(billObj, filterKey, params);
        QFilter filter = new QFilter("id", "in", supplierIds);
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(filter);
            if (mustInput != null) {
                showParameter.setCustomParam("ismustinput", mustInput);
            }
        } else {
            evt.addCustomQFilter(filter);
        }
    }
}
