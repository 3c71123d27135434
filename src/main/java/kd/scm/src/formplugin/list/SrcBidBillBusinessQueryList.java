/*
 * Opens a follow-up form after a successful business query, business urge or response follow-up
 * operation on the list. Only the first segment of the operate key decides whether the handler
 * runs. The full key, the list's entity name and the selected bill id go into one parameter map,
 * which is passed with the loaded bill to three SrcBizUrgeUtils calls in turn.
 */
package kd.scm.src.formplugin.list;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.src.common.bizurge.SrcBizUrgeUtils;

/** 
*
* @description 列表上业务跟进、商务催告、应答跟进操作的处理
*/
public class SrcBidBillBusinessQueryList extends AbstractListPlugin{
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult result = args.getOperationResult();
		// A key such as "businessquery|pds_referencequery" gives "businessquery" as its first
		// segment, and a key without "|" gives a one-element array.
		String[] operateKeys = operateKey.split("\\|");
		if (!("businessquery".equals(operateKeys[0])
				|| "businessurge".equals(operateKeys[0])
				|| "conformquery".equals(operateKeys[0]))) {
			return;
		}
		if (null != result && result.isSuccess()) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			String entityName = list.getEntityType().getName();
			// The check compares the unsplit key. Keys from getNoSelectOpKeys skip it, and for any
			// other key zero or several selected rows end the handler with a tip.
			if (!getNoSelectOpKeys().contains(operateKey)
					&& (list.getSelectedRows().getPrimaryKeyValues().length == 0
							|| list.getSelectedRows().getPrimaryKeyValues().length >1)) {
				getView().showTipNotification(ResManager
						.loadKDString("请选择一个项目进行处理。",
								"SrcBidBillBusinessQueryList_1",
								"scm-src-formplugin", new Object[0]));
				return;
			}
			//参数
			Map<String, Object> paramMap = new HashMap<String, Object>(4);
			paramMap.put("opkey", operateKey);
			paramMap.put("entityname", entityName);
			long billId = ListSelectUtils.selectOne(getView());
			paramMap.put("projectid", billId);
			DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entityName);
			//业务跟进打开表单
			SrcBizUrgeUtils.businessQuery(this.getView(), paramMap,billObj);
			//商务催告打开表单
			SrcBizUrgeUtils.businessUrge(this.getView(), paramMap, billObj);
			//应答跟进打开表单
			SrcBizUrgeUtils.conformQuery(this.getView(), paramMap, billObj);
		}

	}
	/**
	 * The set is rebuilt on every call and holds full "a|b" keys, not first segments.
	 */
	public Set<String> getNoSelectOpKeys() {
		Set<String> noSelectOpKeys = new HashSet<String>(4);
		noSelectOpKeys.add("businessquery|pds_referencequery");
		return noSelectOpKeys;
	}
	
}
