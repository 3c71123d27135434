/*
 * Runs when approval of a negotiation bill is reversed. For negotiation type "4" it deletes the
 * turn records created from that negotiation for the project. It then marks the compete bill and
 * its last turn with status "D".
 */
package kd.scm.src.formplugin.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 
 * <p>
 * 反审核时删除竞价再次竞价
 *
 */
public class SrcNegUnAuditVieAgainHandler implements IExtPluginHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// Same type "4" guard as on approval, so other negotiation types leave the bidding data
		// untouched.
		if(!"4".equals(context.getBillObj().getString("negotiatetype"))){
		      return;
		    }
		deleteVieTurns(context);
		updateVieStatus(context);
	}
	
	
	/**
	 * 修改竞价轮次状态
	 * @param context
	 */
	public void updateVieStatus(ExtPluginContext context) {
		DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(context.getBillObj());
		DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(projectObj), "src_competebill","bidstatus,entryentityturns,entryentityturns.turnsbidstatus");
		
		DynamicObjectCollection rows = vieBillObj.getDynamicObjectCollection("entryentityturns");
		if( rows.size() > 0 ) {
			// Only the last turn row is changed, since the rows are taken to be in turn order; an
			// empty collection skips this step and only the header status changes.
			rows.get(rows.size()-1).set("turnsbidstatus", "D");
		}
		vieBillObj.set("bidstatus", "D");
		PdsCommonUtils.saveDynamicObjects(vieBillObj);
	}

	/**
	 * 删除协商再次竞价
	 * @param context
	 */
	public void deleteVieTurns(ExtPluginContext context) {
		DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(context.getBillObj());
		// Matches both the project and this negotiation bill, so turns from other negotiations of
		// the same project are kept.
		QFilter qfilter = new QFilter("billid" , "=" , SrmCommonUtil.getPkValue(projectObj));
		qfilter.and("srcbillid", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
		DeleteServiceHelper.delete("src_vie_turns", qfilter.toArray());
	}

}
