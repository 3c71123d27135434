/*
 * Replacement of the shared sourcing library: opening forms from a view. Each helper builds the
 * show parameter (form, status, how it is shown, custom params, close callback) and asks the view
 * to show it; the form opened is the view's child.
 */
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtils {

    /** The host form that shows a bill list. */
    public static final String LIST_FORM = "bos_list";

    /** The host form that shows a list to pick base data from (F7). */
    public static final String F7_LIST_FORM = "bos_listf7";

    /**
     * Opens the bill of the entity with this primary key in the status given (a new bill when the
     * key is empty or 0).
     */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        openBillPage(view, formId, pkId, status, showType, params, closeCallBack, null);
    }

    /**
     * Opens the bill as openBillPage does; with a target page id, under that page id, so that a page
     * already open there is shown again instead of a new one.
     */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack, String targetPageId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        if (targetPageId != null && !targetPageId.trim().isEmpty()) {
            parameter.setPageId(targetPageId);
        }
        boolean isNew = isEmptyPk(pkId);
        if (!isNew) {
            parameter.setPkId(pkId);
        }
        BillOperationStatus billStatus = status != null ? status
                : isNew ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT;
        parameter.setBillStatus(billStatus);
        parameter.setStatus(toOperationStatus(billStatus));
        show(view, parameter, showType, params, closeCallBack);
    }

    /** Opens a dynamic form (not bound to stored data). */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        openDynamicPage(view, formId, showType, params, closeCallBack, null);
    }

    /**
     * Opens a dynamic form; with a target page id, under that page id, so that a page already open
     * there is shown again instead of a new one.
     */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack, String targetPageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (targetPageId != null && !targetPageId.trim().isEmpty()) {
            parameter.setPageId(targetPageId);
        }
        show(view, parameter, showType, params, closeCallBack);
    }

    /** Opens the list of the entity's bills, limited by the filter when one is given. */
    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST_FORM);
        parameter.setBillFormId(formId);
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        show(view, parameter, showType, params, closeCallBack);
    }

    /**
     * Opens a list of the entity's data to pick from (F7), limited by the filter; one or several
     * rows may be picked. The rows picked come back to the close callback.
     */
    public static void openBaseF7Page(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(F7_LIST_FORM);
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        show(view, parameter, showType, params, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                parameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }

    private static boolean isEmptyPk(Object pkId) {
        if (pkId == null) {
            return true;
        }
        if (pkId instanceof Number) {
            return ((Number) pkId).longValue() == 0L;
        }
        String text = String.valueOf(pkId).trim();
        return text.isEmpty() || "0".equals(text);
    }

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
