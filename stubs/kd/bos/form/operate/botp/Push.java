/* Stand-in of the host platform: shows the outcome of a push on a view (the pushed bill(s) or the report). */
package kd.bos.form.operate.botp;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Push {

    /** Opens the one target bill (saved, or on its page). */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(args.getTargetEntityNumber());
        if (!result.getTargetBillIds().isEmpty()) {
            parameter.setPkId(result.getTargetBillIds().iterator().next());
        } else if (!result.getCachePageIds().isEmpty()) {
            parameter.setCustomParam("cachepageid", result.getCachePageIds().get(0));
        }
        view.showForm(parameter);
    }

    /** Opens the list of the target bills. */
    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result,
            boolean inCurrentForm) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(args.getTargetEntityNumber());
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", new ArrayList<>(result.getTargetBillIds())));
        parameter.setCustomParam("cachepageids", new ArrayList<>(result.getCachePageIds()));
        view.showForm(parameter);
    }

    /** Opens the conversion report. */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_report");
        parameter.setCustomParam("success", result.isSuccess());
        parameter.setCustomParam("message", result.getMessage());
        parameter.setCustomParam("reports", result.getBillReports());
        view.showForm(parameter);
    }
}
