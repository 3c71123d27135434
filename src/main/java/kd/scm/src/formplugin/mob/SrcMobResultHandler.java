/*
 * Shows a project's bid assessment results in the entry_result entry. getData loads
 * src_bidassess_biz rows whose billid equals the project id, and setData builds the entry from
 * them through PdsMobUtils.
 */
package kd.scm.src.formplugin.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.mob.PdsMobUtils;

public class SrcMobResultHandler implements IPdsMobDataHandler {

	private static final long serialVersionUID = 6828069763063261963L;

	@Override
	public void initContext(PdsMobDataContext context) {
		context.setSuffix("_result");
		context.setEntryEntity("entry" + context.getSuffix());
	}

	@Override
	public void getData(PdsMobDataContext context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		QFilter qfilter = new QFilter("billid", "=", projectId);
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidassess_biz", false);
        // Rows are sorted by rank ascending, and rows with equal rank come in descending id order.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidassess_biz", selectFields, qfilter.toArray(), "rank,id desc");
        // An empty result leaves the context rows unset.
        if (null == rows || rows.length == 0) {
            return;
        }
        context.setRows(rows);
	}

	@Override
	public void setData(PdsMobDataContext context) {
      PdsMobUtils.createEntry(context);
	}

}
