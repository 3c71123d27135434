/*
 * Adds list filters based on the entity the list shows. The "src_expertchgaudit" list shows
 * non-self-help bills plus self-help bills not in saved status; the "src_expertchgquery" list
 * shows only audited bills.
 */
package kd.scm.src.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 专家变更单列表
 *
 */
public class SrcExpertChgAuditList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // The entity is read from the "billlistap" control, so one plugin can serve both lists.
        BillList list = (BillList) this.getView().getControl("billlistap");
        String entityName = list.getEntityType().getName();
        if ("src_expertchgaudit".equals(entityName)) {
            List<QFilter> qFilters = evt.getQFilters();
            QFilter purFilter = new QFilter("isselfhelp", "=", false);
            QFilter expertFilter = new QFilter("isselfhelp", "=", true);
            expertFilter.and("status", "!=", BillStatusEnum.SAVE.getVal());
            // The two conditions are ORed, so saved self-help bills are the only ones hidden.
            qFilters.add(purFilter.or(expertFilter));
        } else if ("src_expertchgquery".equals(entityName)) {
            List<QFilter> qFilters = evt.getQFilters();
            QFilter statusFilter = new QFilter("status", "in", PdsCommonUtils
                    .buildSet(new String[]{BillStatusEnum.AUDIT.getVal()}));
            qFilters.add(statusFilter);
        }
    }
}
