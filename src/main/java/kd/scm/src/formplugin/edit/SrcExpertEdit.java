/*
 * Expert bill plugin that turns four reference fields into links to their own bills, and opens an
 * expert change bill after a change operation. registerListener hooks this object as the
 * view-detail handler of each field. accept replaces the default detail view with the matching
 * target bill. afterDoOperation opens the change bill only when the expertchange operation reports
 * success.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsHyperLinkUtils;
import kd.scm.src.common.expertchange.SrcExpertChangeUtils;

/**
 * <pre>
 * 专家扩展表单插件
 * </pre>
 *
 */
public class SrcExpertEdit extends AbstractBillPlugIn implements Consumer<BeforeF7ViewDetailEvent> {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit evaluate = (BasedataEdit) getControl("evaluate");
		evaluate.addBeforeF7ViewDetailListener(this);
		BasedataEdit expertaward = (BasedataEdit) getControl("expertaward");
		expertaward.addBeforeF7ViewDetailListener(this);
		BasedataEdit expertpunish = (BasedataEdit) getControl("expertpunish");
		expertpunish.addBeforeF7ViewDetailListener(this);
		BasedataEdit experttrain = (BasedataEdit) getControl("experttrain");
		experttrain.addBeforeF7ViewDetailListener(this);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		switch (opKey) {
			case "expertchange":
				// A missing or failed result opens nothing.
				if (null != args.getOperationResult()
						&& args.getOperationResult().isSuccess()) {
					openExpertChangeBill();
				}
				break;
		}
	}

	/**
	 * 打开专家变更页面
	 */
	private void openExpertChangeBill() {
		//打开专家变更界面，带入专家id
		long expertId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
		SrcExpertChangeUtils.openChangeBillByPur(getView(), expertId);
	}
	
	@Override
	public void accept(BeforeF7ViewDetailEvent evt) {
		BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
		// Keys other than the four registered ones match no case, so their default detail view is
		// not cancelled.
		switch (basedataEdit.getKey()) {
			case "evaluate":
				// Cancelling first stops the default detail view, so only the target bill opens.
				// Each field maps to exactly one bill form.
				evt.setCancel(true);
				PdsHyperLinkUtils.openTargetBill(this.getView(), "src_expertevaluate",
						PdsCommonUtils.object2Long(evt.getPkId()));
				break;
			case "expertaward":
				evt.setCancel(true);
				PdsHyperLinkUtils.openTargetBill(this.getView(), "src_expertaward",
						PdsCommonUtils.object2Long(evt.getPkId()));
				break;
			case "expertpunish":
				evt.setCancel(true);
				PdsHyperLinkUtils.openTargetBill(this.getView(), "src_expertpunish",
						PdsCommonUtils.object2Long(evt.getPkId()));
				break;
			case "experttrain":
				evt.setCancel(true);
				PdsHyperLinkUtils.openTargetBill(this.getView(), "src_experttrain",
						PdsCommonUtils.object2Long(evt.getPkId()));
				break;
		}
	}
	

}
