/* Replacement of the shared SCM library: opens a bill or a dynamic form from a view, as the sourcing library's OpenFormUtils does. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.util.OpenFormUtils;

public class OpenFormUtil {

    /**
     * Opens the bill formId with primary key pkId from the view, in the bill status (read-only when
     * none is given), shown as asked, with the custom parameters and the callback (either may be null).
     */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus billStatus,
            ShowType showType, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        OpenFormUtils.openBillPage(view, formId, pkId, billStatus == null ? BillOperationStatus.VIEW : billStatus,
                showType, customParams, closeCallBack);
    }

    /** Opens the dynamic form formId from the view, shown as asked, with the custom parameters and callback. */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        OpenFormUtils.openDynamicPage(view, formId, showType, customParams, closeCallBack);
    }
}
