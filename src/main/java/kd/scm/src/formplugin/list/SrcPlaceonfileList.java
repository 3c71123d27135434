/*
 * Narrows the archive list it serves: it builds the extended filter configured for the list's own
 * entity, passes that filter to the project-member helper, and adds the filter to the event's
 * custom query filters.
 */
package kd.scm.src.formplugin.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.src.common.util.SrcProjectMemberUtil;

/**
 * 归档列表插件
 */
public class SrcPlaceonfileList extends SrcBidbillCompTplList {

    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        String entityKey = billList.getBillFormId();
        QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", entityKey, getView(), null);
        SrcProjectMemberUtil.addProjectMemberFilter(qfilter, entityKey);
        e.getCustomQFilters().add(qfilter);
    }

}
