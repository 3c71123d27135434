/* Replacement of the shared SCM library: builds the parameters that open a bill or a dynamic form. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {

    /**
     * The parameter that opens the bill formId with primary key pkId in the status, shown as asked,
     * with the custom parameters and the callback (either may be null). A pkId of 0 opens a new bill.
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType,
            OperationStatus status, long pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (pkId != 0L) {
            parameter.setPkId(pkId);
        }
        OperationStatus openStatus = status == null ? OperationStatus.VIEW : status;
        parameter.setStatus(openStatus);
        parameter.setBillStatus(BillOperationStatus.valueOf(openStatus.name()));
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }

    /** The parameter that opens the dynamic form formId with the custom parameters and callback. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }
}
