/* Replacement of the shared SCM library: opens a bill or a dynamic form from a view. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFormUtil {

    /**
     * Opens the bill formId with primary key pkId from the view, in the bill status, shown as asked,
     * with the custom parameters and the callback (either may be null).
     */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus billStatus,
            ShowType showType, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        BillOperationStatus status = billStatus == null ? BillOperationStatus.VIEW : billStatus;
        parameter.setBillStatus(status);
        parameter.setStatus(toOperationStatus(status));
        open(view, parameter, showType, customParams, closeCallBack);
    }

    /** Opens the dynamic form formId from the view, shown as asked, with the custom parameters and callback. */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        open(view, parameter, showType, customParams, closeCallBack);
    }

    private static void open(IFormView view, FormShowParameter parameter, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }

    /** The form status of a bill status: a bill opened to add is new, to edit is editable, else read-only. */
    private static OperationStatus toOperationStatus(BillOperationStatus status) {
        switch (status) {
            case ADDNEW:
                return OperationStatus.ADDNEW;
            case EDIT:
                return OperationStatus.EDIT;
            default:
                return OperationStatus.VIEW;
        }
    }
}
