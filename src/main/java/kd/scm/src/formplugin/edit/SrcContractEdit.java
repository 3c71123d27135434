/*
 * Bill plugin for a contract form whose primary key is also looked up as a "src_decision" bill.
 * After binding, it hides tier fields by tiered type and hides the bill relation view when no
 * integration config exists. It also shows the business item tab only when that entry has rows.
 * The bizitem operation rebuilds contract items, grid hyperlinks are passed to extension plugins,
 * and noticesup opens the winning-supplier notice for the loaded decision.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.common.contract.SrcCreateContractItemHandler;
import kd.scm.src.common.contract.SrcDeleteContractItemHandler;
import kd.scm.src.common.hyperlink.SrcPurListHyperlinkHandler;
import kd.scm.src.common.util.SrcNoticeSupUtil;

public class SrcContractEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
		case "bizitem":
			resetContractItem();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setTieredVisibleAndEditable();
		SrcContractUtils.setGenerateVisible(getView());
		// 是否存在集成配置
		if (!ApiConfigUtil.hasCQScmConfig()) {
			this.getView().setVisible(false, "viewbillrelation");
		}

		// The tab is set explicitly in both directions, so it follows the current row count on
		// every bind.
		if (this.getModel().getEntryRowCount("bizitementity") <= 0) {
			this.getView().setVisible(false, "tabbizitem");
		} else {
			this.getView().setVisible(true, "tabbizitem");
		}

	}

	/**
	 * 设置阶梯相关的字段显示与隐藏
	 */
	private void setTieredVisibleAndEditable() {
		// 阶梯类型控制阶梯分录及数量区间字段的显示与隐藏
		String tieredType = getModel().getDataEntity().getString("tieredtype");
		// A blank type or "1" hides both the tier entry and the quantity range fields. For
		// example, "2" keeps the range fields visible, "3" or "4" keep the tier entry visible, and
		// any other value hides nothing.
		if (StringUtils.isBlank(tieredType) || "1".equals(tieredType)) {
			getView().setVisible(false, "subentryentity", "qtyfrom", "qtyto");
			return;
		}

		if ("2".equals(tieredType)) {
			getView().setVisible(false, "subentryentity");
			return;
		}

		if ("3".equals(tieredType) || "4".equals(tieredType)) {
			getView().setVisible(false, "qtyfrom", "qtyto");
			return;
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entry = getControl("entryentity");
		// Registering here is what routes link clicks in the entryentity grid to hyperLinkClick
		// below.
		entry.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(this.getView());
		context.setHyperLinkClickEvent(evt);
		// Extension plugins registered under the SrcPurListHyperlinkHandler simple name handle the
		// click; the true flag is passed through unchanged.
		ExtPluginFactory.executeExtplugin(SrcPurListHyperlinkHandler.class.getSimpleName(), context, true);

	}

	public void resetContractItem() {
		DynamicObject billObj = this.getModel().getDataEntity();
		QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj));
		qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		// Items are rebuilt only when an audited src_decision with this id exists; otherwise the
		// operation changes nothing here.
		if (!QueryServiceHelper.exists("src_decision", qfilter.toArray())) {
			return;
		}
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(billObj);
		SrcDeleteContractItemHandler deleteHandler = new SrcDeleteContractItemHandler();
		// Delete runs before create on the same context so the new items replace the old ones, and
		// the refresh reloads the form to show them.
		deleteHandler.process(context);
		SrcCreateContractItemHandler createHandler = new SrcCreateContractItemHandler();
		createHandler.process(context);
		getView().invokeOperation("refresh");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		switch (opKey) {
		case "noticesup":
			// The decision is loaded by primary key instead of using the form's model, and the
			// notice is shown with the WIN letter type.
			DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(
					PdsCommonUtils.getPkValue(this.getModel().getDataEntity()), "src_decision");
			SrcNoticeSupUtil.showNoticeSup(decisionObj, this.getView(), PdsLettersTypeEnum.WIN);
			break;
		default:
			break;
		}
	}
}
