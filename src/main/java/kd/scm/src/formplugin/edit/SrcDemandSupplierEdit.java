/*
 * Bill plugin for the supplier rows of a sourcing demand. It narrows the supplier, supplier-scope
 * and contact pickers, and keeps row fields in step when values change. registerListener wires
 * this object as the F7 listener, beforeF7Select narrows each picker's list, and propertyChanged
 * reacts to edits on the row reported by the change set. Edits to the supplier or to any of the
 * three agent flags all go through resetPurAgentValues. That method shares the isPuragentChange
 * flag, so its handler never runs nested inside itself.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcDemandSupplierEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	/**
	 * Re-entry guard for resetPurAgentValues; it is true only while
	 * SupplierUtil.isPuragentChangedHandle is running.
	 */
	private boolean isPuragentChange = false;
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each control is wired only if the form has it, so the plugin still loads on layouts that
		// lack some of these four fields.
		BasedataEdit supplierEdit = getView().getControl("supplier");
		if (null != supplierEdit) {
			supplierEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit supplierUserEdit = getView().getControl("supplieruser");
		if (null != supplierUserEdit) {
			supplierUserEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit scopeEdit = getView().getControl("supplierscope");
		if (null != scopeEdit) {
			scopeEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit suppliersEdit = getView().getControl("suppliers");
		if (null != suppliersEdit) {
			suppliersEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		String property = evt.getProperty().getName();
		// Each change is read in turn, and every branch below writes back to that change's row.
		for (int i = 0; i < evt.getChangeSet().length; i++) {
			int currIndex = evt.getChangeSet()[i].getRowIndex();
			switch (property) {
			case "supplier":
				SupplierUtil.supplierChangedHandle(this.getModel(), evt);
				// A supplier change passes all three flag names, while each flag edit below passes
				// only its own name and null for the other two.
				resetPurAgentValues(currIndex,
						"ispuragent",
						"isfeeagent",
						"ispuraptitude");
				break;
			case "ispuragent":
				resetPurAgentValues(currIndex,
						"ispuragent", null, null);
				break;
			case "isfeeagent":
				resetPurAgentValues(currIndex, null,
						"isfeeagent", null);
				break;
			case "ispuraptitude":
				resetPurAgentValues(currIndex, null, null,
						"ispuraptitude");
				break;
			case "supplieruser":
				Object newValue = evt.getChangeSet()[i].getNewValue();
				if (Objects.isNull(newValue)) {
					break;
				}
				// The contact field holds several users, hence the collection cast. Linkman and phone
				// are overwritten only when the lookup returns a non-empty map; otherwise the row
				// keeps its current values.
				Map<String, String> linkManMap = PdsLinkManFacade.getLinkManBySupplierUser((DynamicObjectCollection) newValue);
				if (null != linkManMap && linkManMap.size() > 0) {
					this.getModel().setValue("linkman", linkManMap.get("linkman"), currIndex);
					this.getModel().setValue("phone", linkManMap.get("phone"), currIndex);
				}
				break;
			case "ismultiscene":
				// Switching the flag on clears every entrysupplier row; switching it off leaves the
				// rows as they are.
				if (PdsCommonUtils.object2Boolean(evt.getChangeSet()[i].getNewValue())) {
					this.getModel().deleteEntryData("entrysupplier");
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		// Stays null except in the supplieruser case, the only branch that sets a list filter
		// directly.
		QFilter qFilter = null;
		switch (key) {
			// 显示全部供应商，供应商必填
			case "supplier":
			case "suppliers":
			case "supplierscope":
				SupplierFilterUtils.addShowAllSupFilter(evt);
				String supplierType  = SupplierFilterUtils.inviteSupplierType();//通过参数设置获取供应商类型
				if(null != supplierType) {
					Map<String, Object> paramMap = new HashMap<String, Object>(1);
					paramMap.put("ismustinput", true);//邀请供应商必填
					// The filter key joins the entity id, the supplier type and the word filter
					// with underscores. With no configured type, the picker keeps only the
					// show-all filter added above.
					SupplierFilterUtils.setSupplierF7Filter(evt, this.getModel().getDataEntity(true), this.getView().getEntityId() + "_" + supplierType + "_" + "filter", paramMap);
				}
				break;
			// 单据供应商的联系人-动态过滤，过滤供应商=当前供应商的联系人
			case "supplieruser":
				// The contact picker is scoped by the supplier on the same row, so that supplier
				// must be chosen first; otherwise the picker is cancelled with a tip.
				Object currSupObj = this.getModel().getValue("supplier", evt.getRow());
				if (null == currSupObj) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择供应商。", "SrcDemandSupplierEdit_0", "scm-src-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				// Contacts are matched through the supplier's business partner, not through the
				// supplier id itself.
				long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(((DynamicObject) currSupObj).getLong("id"));
				qFilter = new QFilter("bizpartner", "=", bizPartnerId);
				showParameter.getListFilterParameter().setFilter(qFilter);
				break;
			default:
				break;
		}
	}

	private void resetPurAgentValues(int currIndex, String isPurAgentField, String IsFeeAgentField,
			String isPurAptitudeField) {
		// If a nested propertyChanged arrives while the handler is changing fields, the flag makes
		// it return at once. The flag is cleared after the call, so later user edits are handled
		// again.
		if (!this.isPuragentChange) {
			this.isPuragentChange = true;
			SupplierUtil.isPuragentChangedHandle(this.getView(), currIndex, isPurAgentField, IsFeeAgentField,
					isPurAptitudeField);
			this.isPuragentChange = false;
		}
	}

}
