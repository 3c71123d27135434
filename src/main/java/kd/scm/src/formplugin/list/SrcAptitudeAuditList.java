/*
 * Narrows the pre-qualification list to the extended filter configured for its bill form plus a
 * project-member condition, and reuses the parent's hyperlink and message handling.
 */
package kd.scm.src.formplugin.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.src.common.util.SrcProjectMemberUtil;

/**
 * 资格预审列表
 */
public class SrcAptitudeAuditList extends SrcBidbillCompTplList {
    /**
     * Does not call super.setFilter, so the parent's template filter is replaced by this one
     * rather than combined with it.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        String entityKey = billList.getBillFormId();
        QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", entityKey, this.getView(), null);
        //按项目成员追加过滤条件
        SrcProjectMemberUtil.addProjectMemberFilter(qfilter, entityKey);
        e.getCustomQFilters().add(qfilter);

    }
}
