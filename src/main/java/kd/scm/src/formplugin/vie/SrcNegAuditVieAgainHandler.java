/*
 * Runs when a negotiation bill is approved. For negotiation type "4" it builds a re-bid bill from
 * the project's compete bill, then hands that bill to every registered ISrcVieAgainConfirmHandler.
 * The createVieTurns overloads take part in that order: the one taking the context builds the
 * bill, and the one taking a DynamicObject runs the handlers on it.
 */
package kd.scm.src.formplugin.vie;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 
 * <p>
 * 协商单审批通过自动生成竞价再次竞价
 *
 */
public class SrcNegAuditVieAgainHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// Any negotiation type other than "4" is ignored.
		if(!"4".equals(context.getBillObj().getString("negotiatetype"))){
		      return;
		    }
		// 生成再次竞价单据后执行确价扩展处理
		DynamicObject billObj = createVieTurns(context);
		// Calls the overload taking a DynamicObject, not the context, so the bill just built goes
		// to the extension handlers.
		createVieTurns(billObj);

	}
	
	
	/**
	 * 创建一条竞价再次竞价单据
	 * 
	 * @param context
	 * @return
	 */
	public DynamicObject createVieTurns(ExtPluginContext context) {
		DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(context.getBillObj());
		
		// The compete bill is loaded with the project's primary key, so project and compete bill
		// share an id.
		DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(projectObj),
				"src_competebill");
		Map<String, Object> turnsMap = SrcVieUtils.getTurnsMap(projectObj, vieBillObj, null, null);
		// 创建记录
		DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject("src_vie_again");
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(vieBillObj);
		// Copies every property of the compete bill first. The fields set below then overwrite the
		// copied values with the project, the source negotiation bill and the new turn's data.
		PdsCommonUtils.copyDynamicObjectValue(vieBillObj, billObj, properties, Collections.emptySet(), -1);

		billObj.set("project", projectObj);
		billObj.set("srcbillid", SrmCommonUtil.getPkValue(context.getBillObj()));
		billObj.set("entryid", turnsMap.get("entryid"));
		billObj.set("turns", turnsMap.get("turns"));
		billObj.set("vieturns", turnsMap.get("vieturns"));
		// The turn start date and autoconfirm are cleared rather than carried over from the
		// compete bill.
		billObj.set("turnsopendate", null);
		billObj.set("autoconfirm", null);
		billObj.set("turnsbidtime", turnsMap.get("turnsbidtime"));
		billObj.set("turnsbidstatus", turnsMap.get("turnsbidstatus"));
		// The bill is returned unsaved; this method does not persist it.
		return billObj;
	}

	/**
	 * 执行竞价再次确价扩展处理
	 * 
	 * @param billObj
	 */
	public void createVieTurns(DynamicObject billObj) {
		// Handlers are found by the interface's simple name, and each one runs in list order on
		// the same bill object.
		List<ISrcVieAgainConfirmHandler> handlers = ExtPluginFactory.getInstance()
				.getExtPluginInstancesSingle(ISrcVieAgainConfirmHandler.class.getSimpleName(), null);

		for (ISrcVieAgainConfirmHandler handler : handlers) {
			handler.process(billObj);
		}
	}
}
