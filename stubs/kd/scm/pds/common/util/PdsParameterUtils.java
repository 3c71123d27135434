/*
 * Replacement of the shared sourcing library: business parameters of the sourcing application
 * (app "0DUM2+6E41IA") and of a project's source flow.
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.ParamUtil;

public class PdsParameterUtils {

    public static final String APP_ID = "0DUM2+6E41IA";

    /** The award results that carry an order ratio when the parameter is not set. */
    public static final String DEFAULT_ORDER_RATIO_RESULTS = ",1,2,5,";

    /**
     * The award results (result values) that carry an order ratio: the application parameter
     * "orderratio", a list joined by ",".
     */
    public static Set<String> getOrderRatioResultValueSet() {
        Object param = ParamUtil.getParamObj(APP_ID, "orderratio");
        String text = param == null || param.toString().trim().isEmpty() ? DEFAULT_ORDER_RATIO_RESULTS
                : param.toString();
        Set<String> results = new LinkedHashSet<>();
        for (String result : text.split(",")) {
            if (!result.trim().isEmpty()) {
                results.add(result.trim());
            }
        }
        return results;
    }

    /**
     * Whether the project invites its suppliers by notice: the extension parameter "isneedinvite"
     * of the project's source flow (srctype), which the project may override, falling back to the
     * flow's own isneedinvite. A project without a flow does not.
     */
    public static boolean isInviteByParam(IDataModel model) {
        DynamicObject billObj = model.getDataEntity();
        long flowId = PdsCommonUtils.object2Long(billObj.get("srctype"));
        if (flowId <= 0) {
            return false;
        }
        DynamicObject flow = billObj.getDynamicObject("srctype");
        Boolean flowValue = Boolean.valueOf(flow != null && flow.getBoolean("isneedinvite"));
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(SrcTypeUtil.ENTITY, flowId,
                "isneedinvite", flowValue, PdsCommonUtils.object2Long(billObj.getPkValue())));
    }
}
