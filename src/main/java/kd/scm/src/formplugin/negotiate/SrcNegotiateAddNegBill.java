/*
 * Handles the extension step that puts the selected quote rows onto the project's negotiation
 * bill. process calls addNegBill, which first runs createNegotiateBill and then, only if the
 * context still reports success, updates the project open status, shows the view-bill button and
 * sets a success message. createNegotiateBill looks up the project's bill and either creates a new
 * one through SrcNegotiateUtil.createNegotiateBill or appends the rows to the existing bill. Any
 * error text it collects goes to getUnSuccedResult; otherwise the resulting bill id is stored on
 * the context and in the page cache.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 *	添加议价单
 *
 */
public class SrcNegotiateAddNegBill implements IExtPluginHandler, ISrcNegotiateAddNegBill {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		addNegBill(context);
	}

	/**
	 * 添加议价单
	 * @param context
	 */
	protected void addNegBill(ExtPluginContext context) {
		// 生成议价单
		createNegotiateBill(context);

		// The success flag lives on the shared context, so it reflects both createNegotiateBill
		// and anything earlier handlers set.
		if (context.isSucced()) {
			SrcBidOpenFacade.setProjectOpenStatus(context.getProjectId());
			// The context can run without a form view, so every UI update is guarded.
			if (null != context.getView()) {
				// 设置查看议价单按钮可见
				context.getView().setVisible(Boolean.TRUE, new String[] { "viewnegbill" });
			}
			context.setMessage(ResManager.loadKDString("添加议价成功", "SrcNegotiateAddNegBill_0", "scm-src-formplugin", new Object[0]));
		}
	}

	/**
	 * 生成议价单，如果已经生成过议价单，则新追加数据
	 * 
	 * @param context
	 */
	private void createNegotiateBill(ExtPluginContext context) {
		// In the append branch billId keeps the existing bill's id; in the other branches it is
		// replaced by the id that createNegotiateBill returns.
		String billId = "";
		String turns = "";
		String formId = "src_negotiatebill";
		String pkValue = String.valueOf(context.getProjectId());
		StringBuilder errorMessage = new StringBuilder();
		DynamicObject multiquotebill = null;
		Map<String, List<DynamicObject>> selectData = null;
		// Rows already placed on the context take precedence; an empty or null map falls back to
		// reading the selected quote rows from the view.
		if (null != context.getObjsMap() && context.getObjsMap().size() != 0) {
			selectData = context.getObjsMap();
		} else {
			selectData = SrcNegotiateUtil.getQuoteData(context.getView());
		}
		QFilter qfilter = new QFilter("project.id", "=", context.getProjectId())
				.and("isreplenish", "=", "0");
		multiquotebill = SrcNegotiateUtil.getQuoteBill(formId, qfilter);
		if (multiquotebill != null) {
			billId = multiquotebill.getString("id");
			// 获取议价单基础数据
			String bizstatus = multiquotebill.getString("bizstatus");
			String billstatus = multiquotebill.getString("billstatus");
			Date deadline = multiquotebill.getDate("deadline");
			// A null deadline never counts as expired; otherwise the bill expires only when the
			// current server time is strictly after the deadline.
			boolean isDead = false;
			if (deadline != null) {
				Date now = TimeServiceHelper.now();
				if (now.after(deadline)) {
					isDead = true;
				}
			}
			// An audited, closed or expired bill cannot take new rows, so a follow-up bill is
			// created that carries the existing bill's turns.
			if (StringUtils.equals(bizstatus, BillStatusEnum.AUDIT.getVal())
					|| StringUtils.equals(bizstatus, BillStatusEnum.CLOSED.getVal()) || isDead) {
				// 获取从议价单轮次
				turns = multiquotebill.getString("turns");
				// 生成从议价单
				billId = SrcNegotiateUtil.createNegotiateBill(context, multiquotebill, selectData, formId, pkValue,
						turns, false, errorMessage);
			} else {
				String negotiateType = multiquotebill.getString("negotiatetype");
				// For the two offline negotiation types, billstatus "C" also forces a new bill;
				// any other status appends to the current one.
				if (SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue().equals(negotiateType)
						|| SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue().equals(negotiateType)) {
					if (StringUtils.equals(billstatus, "C")) {
						// 获取从议价单轮次
						turns = multiquotebill.getString("turns");
						// 生成从议价单
						billId = SrcNegotiateUtil.createNegotiateBill(context, multiquotebill, selectData, formId,
								pkValue, turns, false, errorMessage);
					} else {
						// 新追加候选供应商到议价单
						SrcNegotiateUtil.setMultiquotecomdata(multiquotebill, selectData);
					}
				} else {
					// 新追加候选供应商到议价单
					SrcNegotiateUtil.setMultiquotecomdata(multiquotebill, selectData);
				}
			}
		} else {
			// 生成议价单
			billId = SrcNegotiateUtil.createNegotiateBill(context, multiquotebill, selectData, formId, pkValue, turns,
					false, errorMessage);
		}
		// When errors were collected, the bill id is neither set on the context nor cached.
		if (errorMessage.length() > 0) {
			getUnSuccedResult(context, errorMessage.toString());
		} else {
			context.setBillId(PdsCommonUtils.object2Long(billId));
			if (null != context.getView()) {
				IPageCache pageCache = context.getView().getPageCache();
				// The cached "billid" lets later code on the same view find the bill that was just
				// created or extended.
				pageCache.put("billid", billId);
			}
		}
	}
}
