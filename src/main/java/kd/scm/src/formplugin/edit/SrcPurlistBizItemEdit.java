/*
 * Drives the business-item grid of a purchase list or of its "src_purlist_item" form;
 * getEntryEntityId picks the grid key ("itementity" or "entryentity") so the same code serves
 * both. Before binding it fills a default business scheme when opened under a project or
 * purchase-list parent, then hides or locks the editing controls by context: a tender page, a
 * workflow task, whether bids are open, and the parent negotiation bill's state. Picking a scheme
 * rebuilds the grid as a copy of the scheme's rows. Picking a business item fills that row's
 * request, demand, demand value and remark. The "itemanalyse" and "copyhistory" operations open a
 * comparison list or run an extension plugin.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.MultiTypeEditUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;
import kd.scm.src.formplugin.compext.SrcBitItemCopyHistory;

public class SrcPurlistBizItemEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void beforeBindData(EventObject evt) {
		// Both steps run before binding, so the default scheme and the control states are in place
		// when the form first renders.
		setDefaultScheme();
		setBizItemEnable();
	}

	/**
	 * 设置默认方案
	 */
	public void setDefaultScheme() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}
		// Only an empty scheme is filled, so a scheme already on the record is kept; other parent
		// forms get no default.
		if (null == this.getModel().getValue("bizscheme")
				&& ("src_project".equals(parentView.getEntityId()) || "src_purlist".equals(parentView.getEntityId()))) {
			DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");
			SchemeFilterUtils.setSchemeDefaultValue(this.getView(), projectObj, "src_bizscheme_filter",
					"bizscheme", null);
		}
	}

	/**
	 * 设置是否可编辑
	 */
	public void setBizItemEnable() {
		IFormView parentView = this.getView().getParentView();
		// A missing project or open status falls back to "1", which is then compared with the
		// not-opened value below.
		String openStatus = PdsCommonUtils.object2String(this.getModel().getDataEntity().get("projectf7.openstatus"),
				"1");

		// 是否代理
		boolean isPurAgent  = false ;
		// The agent flag comes from the grandparent view's custom parameter and stays false when
		// either ancestor view is missing.
		if(parentView != null && parentView.getParentView() != null){
			isPurAgent = PdsCommonUtils.object2Boolean(PdsCommonUtils.getCustomParamValue(parentView.getParentView(), "ispuragent"));
		}
		
		//投标页面或工作流任务
		if (PdsCommonUtils.isTnd(this.getView(), isPurAgent) || "wftask".equals(this.getView().getFormShowParameter().getAppId())) {

			this.getView().setVisible(false, "bizscheme", "newentry1", "deleteentry1", "moveentryup", "moveentrydown",
					"addentry", "deleteentry", "itemanalyse");

			// Row index -1 applies the lock to every row of the grid, not just one.
			this.getView().setEnable(false, -1, "itemtype", "bizitem", "request", "demand", "remark", "purlistentry_fj");
		}else{
			//已开标
			if(!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)){
				this.getView().setVisible(false, "bizscheme", "newentry1", "deleteentry1", "moveentryup", "moveentrydown",
						"addentry", "deleteentry","copyhistory");

				this.getView().setEnable(false, -1, "bizitem", "itemtype","request", "demand", "remark", "purlistentry_fj");
				this.getView().setVisible(true, "itemanalyse");
			}else{
				//未开标隐藏商务项比较结果
				this.getView().setVisible(false, "itemanalyse");
			}
		}
		
		// 父页面为谈判单时，按谈判类型和单据状态控制复制历史按钮的显示
		if (null != parentView && "src_negotiatebill".equals(parentView.getEntityId())) {
			// This check runs last, so for a negotiation parent it overrides any earlier
			// copyhistory visibility: shown only for negotiate type "2" in bill status "A", hidden
			// otherwise.
			if("2".equals(parentView.getModel().getDataEntity().getString("negotiatetype")) && 
					("A").equals(parentView.getModel().getDataEntity().getString("billstatus"))){
				this.getView().setVisible(true, "copyhistory");
			}else{
				this.getView().setVisible(false, "copyhistory");
			}
		}
	}

	/**
	 * 按钮操作后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		switch (opKey) {
		// 商务项比较结果
		case "itemanalyse":
			long projectId = this.getModel().getDataEntity().getLong("projectf7.id");
			QFilter projectFilter = new QFilter("project", "=",projectId);
			// Together these three conditions keep only records whose reply is not empty, not a
			// single space and not null.
			projectFilter.and("reply","!=","");
			projectFilter.and("reply","!="," ");
			projectFilter.and("reply","is not null",null);
			
			// The comparison list shown depends on which of the two forms this plugin is running
			// in.
			if("src_purlist_item".equals(this.getView().getEntityId())){
				OpenFormUtils.openListPage(this.getView(), "src_bizitemf7"
						, ShowType.MainNewTabPage, SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
			}else{
				OpenFormUtils.openListPage(this.getView(), "src_purlistbizitemf7"
						, ShowType.MainNewTabPage, SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
			}
			break;
		case "copyhistory":{
			ExtPluginContext context = new ExtPluginContext();
			context.setView(this.getView());
			// The project comes from the parent view's "project" field, not from this form's
			// projectf7, so a parent view is required here.
			context.setProjectObj(this.getView().getParentView().getModel().getDataEntity().getDynamicObject("project"));
			// The extension plugin is looked up by the simple class name of SrcBitItemCopyHistory.
			ExtPluginFactory.executeExtplugin(SrcBitItemCopyHistory.class.getSimpleName(), context, true);
			break;
		}

		default:
			break;
		}

	}

	/**
	 * 基础资料f7前事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		String objectName = evt.getProperty().getName();
		switch (objectName) {
		case "bizscheme":
			// When the parent is a valid bill type, the parent's whole data entity is passed as
			// the project object; otherwise this form's projectf7 is used.
			DynamicObject projectObj = PdsCommonUtils.isValidBillType(this.getView().getParentView())
			        ? this.getView().getParentView().getModel().getDataEntity()
			        : this.getModel().getDataEntity().getDynamicObject("projectf7");
			SchemeFilterUtils.setSchemeF7Filter(evt, projectObj, "src_bizscheme_filter", null);
			break;

		default:
			break;
		}

	}

	/**
	 * 字段值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs evt) {

		super.propertyChanged(evt);
		IDataModel model = this.getModel();
		switch (evt.getProperty().getName()) {
		// 业务方案改变
		case "bizscheme":
			createBizItemEntry();
			break;
		// 业务项改变，key用的雷同，但是代表不同的两个单据
		case "bizitem":
			// Every changed row of the change set is handled.
			for (int i = 0; i < evt.getChangeSet().length; i++) {
				int index = evt.getChangeSet()[i].getRowIndex();

				// The row is read after the change, so bizitem already holds the newly chosen
				// item.
				DynamicObject row = model.getEntryRowEntity(this.getEntryEntityId(), index);
				DynamicObject bizitemObj = row.getDynamicObject("bizitem");
				// Clearing the business item also clears the four values copied from it, so no
				// stale text remains.
				if (null == bizitemObj) {
					model.setValue("request", null, index);
					model.setValue("demand", null, index);
					model.setValue("demandvalue", null, index);
					model.setValue("remark", null, index);
					continue;
				}

				model.setValue("request", bizitemObj.getString("name"), index);
				model.setValue("demand", bizitemObj.getString("demand"), index);
				model.setValue("demandvalue", bizitemObj.getString("demandvalue"), index);
				model.setValue("remark", bizitemObj.getString("remark"), index);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 创建业务项、需求、内容
	 */
	public void createBizItemEntry() {

		// The cast gives access to beginInit, endInit and batchCreateNewEntryRow, which the plain
		// model interface does not offer here.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
		DynamicObject schemeObj = this.getModel().getDataEntity()
				.getDynamicObject("bizscheme");
		if (null == schemeObj) {
			return;
		}
		DynamicObjectCollection rows = schemeObj.getDynamicObjectCollection("entryentity");
		// A scheme with no rows leaves the current grid untouched; only a non-empty scheme
		// replaces it.
		if (rows.size() == 0) {
			return;
		}
		// All existing rows are deleted first, so the grid ends up holding exactly the scheme's
		// rows, in scheme order.
		model.deleteEntryData(this.getEntryEntityId());
		model.beginInit();
		
		// The property list is taken from the first scheme row and then applied to every row.
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(rows.get(0));
		Set<String> excFields  = new HashSet<>() ;
		// id and fseq are not copied, so the new rows don't take over the scheme rows' id or
		// sequence number.
		excFields.add("id");		
		excFields.add("fseq");
		TableValueSetter ts = new TableValueSetter();
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = (DynamicObject) rows.get(i);
			for (String pro : properties) {
				if(excFields.contains(pro)){					
					continue;
				}
				try{					
					// Reference fields are set by primary key value, which is what the setter
					// expects for base-data columns.
					if (row.get(pro) instanceof DynamicObject) {
						ts.set(pro, row.getDynamicObject(pro).getPkValue(), i);
					} else {
						ts.set(pro, row.get(pro), i);
					}
				}catch(Exception  e){
					// A property that fails to copy is logged and skipped; the other properties of
					// that row are still copied.
					BizLog.log(e.getMessage());
				}
			}
			// Outside the "src_purlist_item" form, the scheme row's request is also written into
			// materialnane.
			if (!"src_purlist_item".equals(this.getView().getEntityId())) {
				ts.set("materialnane", row.get("request"), i);
			}
		}

		// Setter index i matches scheme row i, so row n of the scheme becomes row n of the grid.
		model.batchCreateNewEntryRow(this.getEntryEntityId(), ts);
		model.endInit();
		this.getView().updateView(this.getEntryEntityId());
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// The cast assumes the form has a "bizscheme" base-data control; its F7 filter is applied
		// in beforeF7Select.
		BasedataEdit templateEdit = (BasedataEdit) this.getControl("bizscheme");
		templateEdit.addBeforeF7SelectListener(this);
		// 注册点击事件
		this.addClickListeners("demand");
		this.addClickListeners("reply");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		MultiTypeEditUtils.closedCallBackHandle(this.getView(), evt, null);
	}

	public void click(EventObject evt) {

		String fieldName = ((Control) evt.getSource()).getKey();
		// Clicks on any other control are ignored.
		if (!"reply".equals(fieldName) && !"demand".equals(fieldName)) {
			return;
		}
		// The parameter map pairs this plugin's class name with the field keys the multi-type
		// editor reads.
		Map<String, String> paramMap = MultiTypeEditUtils.getParamMap(this.getClass().getName(),
				"bizitem", "bizobject",
				"paramtype", "name");
		MultiTypeEditUtils.clickHandle(this.getView(), evt, paramMap);
	}
	
	/**
	 * Returns "itementity" for the "src_purlist_item" form and "entryentity" for every other form.
	 */
	private String getEntryEntityId(){
		if("src_purlist_item".equals(this.getView().getEntityId())){
			return "itementity";
		}
		return "entryentity";
	}
}
