/*
 * Rejects adding to a negotiation bill when the grid is stale. Each grid row's turns is compared
 * with the current quote for the same purchase-list and supplier pair from
 * SrcNegotiateUtil.queryQuote, and the check fails if the turns differ or that quote is already
 * decided. Projects whose "isadd" flag is set skip the check entirely.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 *	验证是否存在新报价、议价轮次是否有变更
 *
 */
public class SrcNegotiateVerifyNewQuote implements IExtPluginHandler, ISrcNegotiateVerify {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// 获取项目的isadd字段
		boolean isAdd = context.getView().getModel().getDataEntity().getDynamicObject("projectf7").getBoolean("isadd");
		if (isAdd) {
			return;
		}

		// 验证新报价
		verifyNewQuote(context);
	}

	/**
	 * 验证是否存在新报价、议价轮次是否有变更
	 * 
	 * @param context
	 */
	protected void verifyNewQuote(ExtPluginContext context) {
		Map<String, DynamicObject> entryId_entryMap = SrcNegotiateUtil.queryQuote(context.getView());
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("entryentity");
		// A null or empty quote map means there is nothing to compare, and the check passes.
		if (!CollectionUtils.isEmpty(entryId_entryMap)) {
			// key -> 采购清单id_供应商id value->当前报价记录
			Map<String, DynamicObject> purlistSupGroupMap = new HashMap<>(entryId_entryMap.size());
			// The quotes are re-keyed by their purchase-list and supplier pair; a later quote for
			// the same pair replaces an earlier one.
			for (Map.Entry<String, DynamicObject> entryMap : entryId_entryMap.entrySet()) {
				StringBuilder groupSb = new StringBuilder();
				groupSb.append(entryMap.getValue().getString("purlist.id")).append("_")
						.append(entryMap.getValue().getString("supplier.id"));
				purlistSupGroupMap.put(groupSb.toString(), entryMap.getValue());
			}
			entryId_entryMap.clear();

			for (DynamicObject row : rows) {
				StringBuilder groupSb = new StringBuilder();
				groupSb.append(row.getString("purlist.id")).append("_").append(row.getString("supplier.id"));
				DynamicObject obj = purlistSupGroupMap.get(groupSb.toString());
				// Grid rows with no current quote for their pair are not checked.
				if (null != obj) {
					// isdecision -> 是否定标 -> true -> 已定标
					if (!Objects.equals(row.getString("turns"), obj.getString("turns")) || obj.getBoolean("isdecision")) {
						// 存在最新报价信息，请刷新单据后重试
						getUnSuccedResult(context, ResManager.loadKDString("存在最新报价信息，请刷新单据后重试。", "SrcNegotiateVerifyNewQuote_0", "scm-src-formplugin", new Object[0]));
						// Checking stops at the first stale row, so the message is set once.
						return;
					}
				}
			}
		}
	}
}
