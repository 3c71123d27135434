/*
 * Loads a project's decision summary suppliers from src_decisionsumsup into the entry_decisionsum
 * entry. If any src_decisionsumsup2 record exists for the project, getData loads nothing. setData
 * builds the entry through PdsMobUtils only when the view has that control.
 */
package kd.scm.src.formplugin.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.mob.PdsMobUtils;

/**
 * 获取询比价决策汇总成交供应商 
 * 
 *
 */
public class SrcMobDecisionSumHandler implements IPdsMobDataHandler {

	private static final long serialVersionUID = 6828069763063261963L;

	@Override
	public void initContext(PdsMobDataContext context) {
		context.setSuffix("_win");
		// The entry key is fixed as entry_decisionsum rather than built from the _win suffix.
		context.setEntryEntity("entry" + "_decisionsum");
	}

	@Override
	public void getData(PdsMobDataContext context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		QFilter qfilters = new QFilter("project", "=", projectId);
		// The same project filter is used for both the existence check and the load.
		if(QueryServiceHelper.exists("src_decisionsumsup2", qfilters.toArray()))
		{
			return;
		}
	    String selectFields = DynamicObjectUtil.getSelectfields("src_decisionsumsup", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_decisionsumsup", selectFields, qfilters.toArray());
        // With no rows found, the context rows are left unset.
        if (null == rows || rows.length == 0) {
            return;
        }
        context.setRows(rows);
	}

	@Override
	public void setData(PdsMobDataContext context) {
       Control control = context.getView().getControl(context.getEntryEntity());
       if (null == control) {
           return;
       }
       PdsMobUtils.createEntry(context);
	}

}
