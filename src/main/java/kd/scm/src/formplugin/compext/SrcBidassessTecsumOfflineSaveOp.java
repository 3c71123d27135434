/*
 * Operation plugin that hands each bill to extension handlers once the save or submit transaction
 * ends. Both operations write entered data back through SrcBidassessTecsumSaveEntryData, but only
 * for bills of type src_bidassess_tecsum. Submit also runs SrcBidassessTecsumSetDetailValue on
 * every bill, whatever its type. Handlers are looked up through ExtPluginFactory by their class's
 * simple name and called in list order.
 */
package kd.scm.src.formplugin.compext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 保存、提交操作回写录入数据，提交时回写评分明细，提供扩展点
 *
 */
public class SrcBidassessTecsumOfflineSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		super.endOperationTransaction(args);
		if ("save".equals(args.getOperationKey()) || "submit".equals(args.getOperationKey())) {
			DynamicObject[] billObjs = args.getDataEntities();
			for (DynamicObject billObj : billObjs) {
				if ("src_bidassess_tecsum".equals(billObj.getDataEntityType().getName())) {
					saveEntryData(billObj);
				}

				// On submit each bill gets the entry write-back first and then the scorer details
				// and task status.
				if ("submit".equals(args.getOperationKey())) {
					setScorerDetailValue(billObj);
				}
			}
		}
	}

	private void saveEntryData(DynamicObject billObj) {
		List<SrcBidassessTecsumSaveEntryData> handlers = 
			ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
			SrcBidassessTecsumSaveEntryData.class.getSimpleName(), null);
		for (SrcBidassessTecsumSaveEntryData handler : handlers) {
			handler.saveEntryData(billObj);
		}
	}

	private void setScorerDetailValue(DynamicObject billObj) {
		List<SrcBidassessTecsumSetDetailValue> handlers = 
			ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
			SrcBidassessTecsumSetDetailValue.class.getSimpleName(), null);
		for (SrcBidassessTecsumSetDetailValue handler : handlers) {
			handler.setScorerDetailValue(billObj);
		}
	}
}
