/* Replacement of the shared sourcing library: the expert (scorer) pickers of review configurations. */
package kd.scm.pds.common.expertfilter.expertfilter;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Scorers, agents and usual users are users (bos_user) who are experts: the expert library
 * (src_expert) names the user of an expert in "user"; an expert can be picked while his record is
 * audited ("status" BillStatusEnum.AUDIT) and in use ("enable").
 */
public class ExpertFilterUtils {

    /** The expert library. */
    public static final String EXPERT_ENTITY = "src_expert";

    /** Limits the user picker to the users of the experts that can be picked. */
    public static void setExpertF7Filter(IFormView view, BeforeF7SelectEvent evt) {
        QFilter expertFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getVal());
        expertFilter.and("enable", "=", Boolean.TRUE);
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject expert : QueryServiceHelper.query(EXPERT_ENTITY, "user", expertFilter.toArray())) {
            long userId = expert.getLong("user");
            if (userId != 0L) {
                userIds.add(userId);
            }
        }
        QFilter filter = new QFilter("id", "in", userIds);
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        } else {
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * Hides the "usualuser" button (take scorers from the usual users) once the bill that the
     * configuration belongs to (the parent view's bill, else its own) is no longer being drafted,
     * i.e. its status is set and not SAVE.
     */
    public static void setUsualUserVisible(IFormView view) {
        IFormView billView = view.getParentView() == null ? view : view.getParentView();
        DynamicObject bill = billView.getModel().getDataEntity();
        if (bill == null || !bill.containsProperty("billstatus")) {
            return;
        }
        String billStatus = bill.getString("billstatus");
        if (!billStatus.isEmpty() && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            view.setVisible(Boolean.FALSE, "usualuser");
        }
    }
}
