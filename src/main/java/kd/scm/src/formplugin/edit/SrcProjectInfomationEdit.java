/*
 * Edits the sourcing-information component, a sub-form embedded in a parent sourcing bill, and
 * keeps its fields in step with that parent. Binding events read the parent bill to fill defaults
 * (currency, purchase decision, source and scene values), hide fields, and show or hide the
 * bid-opening and negotiation scheme pickers from the parent's flow-config parameters. Field
 * changes are checked (deadline rules) and then selected values are written back to the parent
 * model and pushed to the parent page. F7 pickers for the four scheme fields are narrowed through
 * SchemeFilterUtils. The same parameter map drives both the negotiation-scheme filter and its
 * default value.
 */
package kd.scm.src.formplugin.edit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.carryvalue.PdsCarryValueFacade;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcProjectInfomationEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Registers this plugin as the F7 listener of all four scheme pickers, so beforeF7Select
	 * receives their events; a missing control would fail on the cast or the call here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 技术标管控方案
		BasedataEdit tecSchemeEdit = (BasedataEdit) this.getView().getControl("tecscheme");
		tecSchemeEdit.addBeforeF7SelectListener(this);
		// 业务标、商务标控制方案
		BasedataEdit bizSchemeEdit = (BasedataEdit) this.getView().getControl("bizscheme");
		bizSchemeEdit.addBeforeF7SelectListener(this);
		// 资格性较审方案
		BasedataEdit aptSchemeEdit = (BasedataEdit) this.getView().getControl("aptscheme");
		aptSchemeEdit.addBeforeF7SelectListener(this);

		// 谈判方案
		BasedataEdit negSchemeEdit = (BasedataEdit) this.getView().getControl("negscheme");
		negSchemeEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		// The filters depend on the parent bill, so without an embedding parent no filter is
		// applied and the picker opens unfiltered.
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}

		String key = evt.getProperty().getName();
		// 多方案过滤
		switch (key) {
		case "aptscheme":
		case "tecscheme":
		case "bizscheme":
			// The scheme entity is built from the first three letters of the field key, e.g.
			// "tecscheme" gives "src_openscheme_tec". These three are filtered against the parent
			// bill, while negscheme is filtered against this form's own entity.
			SchemeFilterUtils.setSchemeF7Filter(evt, parentView.getModel().getDataEntity(),
					"src_openscheme_" + key.substring(0, 3), null);
			break;
		case "negscheme":
			SchemeFilterUtils.setSchemeF7Filter(evt, getModel().getDataEntity(), "src_negscheme_filter",
					getNegSchemeParamMap());
			break;
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Everything below needs a parent of a valid bill type; the page id is cached against the
		// parent so other code can find this component's page.
		IFormView parentView = this.getView().getParentView();
		if (parentView == null || !PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		SrcAppCache.put("baseinfopageid", this.getView().getPageId(), parentView);

		setCurrency();
		setPurdesion();
		// Source and scene values are carried only when the parent is a project whose template
		// changed. setDataByScene runs after setDataBySource, so the project's own purdecision
		// overwrites the one taken from the source bill.
		if (PdsCompConfigUtil.parentIsProject(this.getView())
				&& PdsCompConfigUtil.isTemplateChanged(this.getView())) {
			setDataBySource();
			List<String> defaultCompKeyList = new ArrayList<>(1);
			defaultCompKeyList.add(this.getView().getEntityId());
			PdsCarryValueFacade.carryValueToComponent(this.getView().getParentView(), "srctype", defaultCompKeyList);
			setDataByScene();
		}

		List<String> compKey = TemplateUtil
				.getCompKeyListByTplEntry(getView().getParentView().getModel().getDataEntity(true), false);
		// When the template also includes the bid-open config component, both scoring flags are
		// hidden and unbound here, since setFieldKey(null) detaches them from the model.
		if (compKey.contains("src_bidopen_config")) {
			FieldEdit ismanualscore = (FieldEdit) this.getView().getControl("ismanualscore");
			ismanualscore.setFieldKey(null);
			ismanualscore.setVisible("visible", false);

			FieldEdit isbizscore = (FieldEdit) this.getView().getControl("isbizscore");
			isbizscore.setFieldKey(null);
			isbizscore.setVisible("visible", false);
		}

		// The management type is always hidden on this form; verifyProjectValue instead reads it
		// from the parent.
		FieldEdit manageType = (FieldEdit) this.getView().getControl("managetype");
		manageType.setFieldKey(null);
		manageType.setVisible("visible", false);

		setTendencyTypeCombo(this.getView());

		this.setNegSchemeDefaultValue();

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Unlike beforeBindData, this does not check the parent for null before the bill type
		// check.
		IFormView parentView = this.getView().getParentView();
		if(!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}

		setBidOpenSchemeVisible();

		// 提交状态 或者 审核状态 不可修改 taxtype、decisiontype
		if (SrcPurListUtil.checkPurlistStatus(this.getModel(), BillStatusEnum.SUBMIT.getVal())
				|| SrcPurListUtil.checkPurlistStatus(this.getModel(), BillStatusEnum.AUDIT.getVal())) {
			this.getView().setEnable(Boolean.FALSE, "taxtype","decisiontype");
		}
	}

	private void setTendencyTypeCombo(IFormView view) {

		// The tendency-type combo items are filled by an extension plugin looked up by the simple
		// name of SrcSetTendencyTypeCombo.
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		// 由扩展插件设置下拉项
		ExtPluginFactory.executeExtplugin(SrcSetTendencyTypeCombo.class.getSimpleName(), context, true);
	}

	/**
	 * Fills currency only when the parent is a project with an organization set and this form has
	 * no currency yet; the default is the organization's base currency.
	 */
	private void setCurrency() {
		IFormView parentView = this.getView().getParentView();
		if (!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		DynamicObject org = parentView.getModel().getDataEntity().getDynamicObject("org");
		if (Objects.isNull(org)) {
			return;
		}
		if (parentView.getEntityId().equals("src_project")) {
			DynamicObject currencyObject = getModel().getDataEntity().getDynamicObject("currency");
			if (Objects.isNull(currencyObject)) {
				getModel().setValue("currency",
						SrcCurrencyUtil.getBaseCurrIdByOrg(Long.valueOf(SrmCommonUtil.getPkValue(org))));
			}
		}

	}

	/**
	 * Copies the parent project's purdecision flag into this form on every bind.
	 */
	private void setPurdesion() {
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}
		if (parentView.getEntityId().equals("src_project")) {
			Boolean purdesion = (Boolean) parentView.getModel().getDataEntity().getBoolean("purdecision");
			getModel().setValue("purdecision", purdesion);
		}
	}

	/**
	 * 携带来源单据字段值
	 */
	private void setDataBySource() {
		// Reads purdecision and the decision number from the parent's source bill; the source
		// field decidenumber lands in decisionbillno.
		IFormView projectview = this.getView().getParentView();
		IDataModel projectModel = projectview.getModel();
		DynamicObject source = projectModel.getDataEntity().getDynamicObject("source");
		if (null == source) {
			return;
		}
		getModel().setValue("purdecision", source.getString("purdecision"));
		getModel().setValue("decisionbillno", source.getString("decidenumber"));
	}

	/**
	 * 携带项目 需求场景 字段值
	 */
	private void setDataByScene() {
		// The scene's range is queried from src_demandscene by id, because only the reference is
		// on the parent; if no row matches, range is left unchanged.
		IFormView projectview = this.getView().getParentView();
		IDataModel projectModel = projectview.getModel();
		DynamicObject newSceneObject = projectModel.getDataEntity().getDynamicObject("scene");
		getModel().setValue("purdecision", projectModel.getValue("purdecision"));
		if (newSceneObject != null) {
			// 范围
			DynamicObjectCollection newScenecols = QueryServiceHelper.query("src_demandscene", "id,range",
					new QFilter[] { new QFilter("id", "=", Long.parseLong(newSceneObject.getPkValue().toString())) });

			if (newScenecols.size() > 0) {
				getModel().setValue("range", ((DynamicObject) newScenecols.get(0)).get("range"));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataModel model = this.getModel();
		String fieldKey = e.getProperty().getName();
		ChangeData[] newdata = e.getChangeSet();
		IFormView parentView = this.getView().getParentView();
		if(!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		// Each case fills the three dates from the model, except for the field that changed, which
		// is taken from the change set.
		Date stopbiddate = null, opendate = null, replyDate = null;
		switch (fieldKey) {
		case "stopbiddate":
			// A stop-bid date is only checked once the parent has a management type. The model
			// value is pushed afterwards, so if validation cleared the date, the parent receives
			// null.
			if (!this.verifyProjectValue()) {
				return;
			}
			opendate = (Date) model.getValue("opendate");
			replyDate = (Date) model.getValue("replydate");
			stopbiddate = (Date) newdata[0].getNewValue();
			stopBidDateBeforeOpenDate(stopbiddate, opendate, replyDate, fieldKey);
			setParentFieldValue(fieldKey, model.getValue(fieldKey));
			break;
		// An open date is validated but, unlike the stop-bid date, not copied to the parent.
		case "opendate":
			stopbiddate = (Date) model.getValue("stopbiddate");
			opendate = (Date) newdata[0].getNewValue();
			replyDate = (Date) model.getValue("replydate");
			stopBidDateBeforeOpenDate(stopbiddate, opendate, replyDate, fieldKey);
			break;
		case "sourceamount":
		case "amount":
			setAmountToProject(fieldKey);
			break;
		// Currency falls through to the next case, so it is also written to the parent and the
		// negotiation default is recomputed twice.
		case "currency":
			this.setNegSchemeDefaultValue();
		case "decisiontype":
		case "taxtype":
			setParentFieldValue(fieldKey, newdata[0].getNewValue());
			this.setNegSchemeDefaultValue();
			break;
		// Open type falls through: visibility is refreshed first, then in saved status the three
		// opening schemes get fresh defaults, as for isopencontrol.
		case "opentype":
			setBidOpenSchemeVisible();
		case "isopencontrol":
			if (parentView.getModel().getDataEntity().getString("billstatus")
					.equals(BillStatusEnum.SAVE.getVal())) {
				SchemeFilterUtils.setSchemeDefaultValue(this.getView(),
						this.getView().getParentView().getModel().getDataEntity(), "src_openscheme_tec", "tecscheme",
						null);
				SchemeFilterUtils.setSchemeDefaultValue(this.getView(),
						this.getView().getParentView().getModel().getDataEntity(), "src_openscheme_biz", "bizscheme",
						null);
				SchemeFilterUtils.setSchemeDefaultValue(this.getView(),
						this.getView().getParentView().getModel().getDataEntity(), "src_openscheme_apt", "aptscheme",
						null);
			}

			break;

		// Scene amounts both feed the project and change the negotiation filter parameters, so the
		// default scheme is re-chosen.
		case "sceneamount":
		case "scenetaxamount":
			setAmountToProject(fieldKey);
			this.setNegSchemeDefaultValue();
			break;
		case "tendertype":
			setParentFieldValue(fieldKey, newdata[0].getNewValue());
			break;
		}

	}

	/**
	 * Writes only when the parent shows a control with this key, then sends the form action for
	 * the parent page, looked up by its page id, so the change reaches the client.
	 */
	private void setParentFieldValue(String fieldName, Object newValue) {

		IFormView parentView = this.getView().getParentView();
		Control control = parentView.getControl(fieldName);
		if (null == control) {
			return;
		}

		parentView.getModel().setValue(fieldName, newValue);

		this.getView().sendFormAction(this.getView().getView(parentView.getPageId()));

	}

	/**
	 * Returns false and shows a tip when the parent's management type is null or blank; the
	 * builder lets further checks add their messages to the same tip.
	 */
	private boolean verifyProjectValue() {
		StringBuilder sb = new StringBuilder();
		IFormView parentView = this.getView().getParentView();
		Object manageType = parentView.getModel().getValue("managetype");
		if (Objects.isNull(manageType) || StringUtils.isBlank(manageType)) {
			sb.append(ResManager.loadKDString("请先维护管理方式。\n", "SrcProjectInfomationEdit_17",
					"scm-src-formplugin",new Object[0]));
		}
		if (sb.length() > 0) {
			this.getView().showTipNotification(sb.toString());
			return false;
		}
		return true;
	}

	/**
	 * 将金额字段同步到项目
	 */
	private void setAmountToProject(String fieldKey) {
		// Only a src_project parent receives amounts. The data-changed flag is reset afterwards so
		// the copied amount alone does not leave the project marked as modified.
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}
		String entityId = parentView.getEntityId();
		if (!entityId.equals("src_project")) {
			return;
		}
		parentView.getModel().setValue(fieldKey, this.getModel().getValue(fieldKey));
		parentView.getModel().setDataChanged(false);
		this.getView().sendFormAction(parentView);
	}

	/**
	 * One formatter per plugin instance, used only to render dates in the validation messages
	 * below.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * All violations are collected into one message shown at the end. Invalid stop-bid and open
	 * dates are cleared from the model, but the local values stay unchanged, so later checks still
	 * compare against them.
	 */
	private void stopBidDateBeforeOpenDate(Date stopbiddate, Date opendate, Date replyDate, String fieldKey) {

		StringBuilder message = new StringBuilder();
		int limitDays;
		Date currDate = TimeServiceHelper.now();
		// The limitday parameter sets a minimum bidding period. For example, with limitDays 3 and
		// now day 10 at 12:00, a stop-bid date of day 12 is before day 13 at 12:00, so a warning
		// is added. This check uses the local clock, not TimeServiceHelper. It only warns, only
		// for stop-bid edits, and is skipped when the parameter is absent or 0.
		Object limitDayObj = ParamUtil.getParamObj("0DUM2+6E41IA", "limitday");
		if (limitDayObj != null) {
			limitDays = Integer.parseInt(limitDayObj.toString());
			if (limitDays != 0) {
				Calendar date = Calendar.getInstance();
				date.setTime(new Date());
				date.add(Calendar.DATE, limitDays);
				if (stopbiddate != null) {
					if (stopbiddate.before(date.getTime()) && "stopbiddate".equals(fieldKey)) {
						message.append(String.format(ResManager.loadKDString("请注意，本项目投标时间＜%1$s天。",
								"SrcProjectInfomationEdit_11", "scm-src-formplugin",new Object[0]), limitDays));
					}
				}
			}
		}
		// Without a reply date, the stop-bid date only has to be strictly after the server time.
		// With one, it must also be strictly after the reply deadline, and an equal time fails
		// too.
		if (replyDate == null) {
			if (stopbiddate != null && !stopbiddate.after(currDate)) {
				message.append(String.format(
						ResManager.loadKDString("投标截止时间(%1$s)应大于当前时间(%2$s)。",
								"SrcProjectInfomationEdit_12", "scm-src-formplugin",new Object[0]),
						sdf.format(stopbiddate), sdf.format(currDate)));
				this.getModel().setValue("stopbiddate", null);
			}
		} else {
			if (stopbiddate != null && (!stopbiddate.after(currDate) || !stopbiddate.after(replyDate))) {
				message.append(
						String.format(
								ResManager.loadKDString(
										"投标截止时间(%1$s)应大于当前时间(%2$s)和报名截止时间(%3$s)。",
										"SrcProjectInfomationEdit_13", "scm-src-formplugin",new Object[0]),
								sdf.format(stopbiddate), sdf.format(currDate), sdf.format(replyDate)));
				this.getModel().setValue("stopbiddate", null);
			}
		}

		if (opendate != null) {
			if (!opendate.after(currDate)) {
				message.append(String.format(ResManager.loadKDString("预计开标时间(%1$s)应大于当前时间(%2$s)。",
						"SrcProjectInfomationEdit_14", "scm-src-formplugin",new Object[0]), sdf.format(opendate), sdf.format(currDate)));
				this.getModel().setValue("opendate", null);
			}
		}
		// An open date that is not after the stop-bid date only produces a message; neither date
		// is cleared.
		if (stopbiddate != null && opendate != null) {
			if (!opendate.after(stopbiddate)) {
				message.append(String.format(
						ResManager.loadKDString("预计开标时间(%1$s)应大于 投标截止时间(%2$s)。",
								"SrcProjectInfomationEdit_15", "scm-src-formplugin",new Object[0]),
						sdf.format(opendate), sdf.format(stopbiddate)));
			}
		}
		if (message != null && message.toString().trim().length() > 0) {
			this.getView().showMessage(message.toString());
		}
	}

	/**
	 * 检查开标设置是否启用开标，启用后 开标技术标管控方案 控件才可填写。
	 */
	private void setBidOpenSchemeVisible() {
		// Every flag is read from pds_flowconfig extension parameters, keyed by the parent's
		// srctype id and the bill's primary key, and defaults to false when unset.
		boolean isOpenControl = ExtParameterUtils.convertToBoolen(
				ExtParameterUtils.getExtParameterValueById("pds_flowconfig", getSourceFlowId(),
						"isbidopencontrol", Boolean.FALSE, SrmCommonUtil.getPkValue(getBillObj(false))));
		// 谈判方案默认隐藏
		this.getView().setVisible(false, "negscheme");

		// 业务流程配置了谈判节点 需要打开谈判方案
		boolean isNeedNegotiateControl = ExtParameterUtils.convertToBoolen(
				ExtParameterUtils.getExtParameterValueById("pds_flowconfig", getSourceFlowId(),
						"isNeedNegotiateControl", Boolean.FALSE, SrmCommonUtil.getPkValue(getBillObj(false))));
		if (isNeedNegotiateControl) {
			this.getView().setVisible(true, "negscheme");
		}

		// In saved status, the publish and open-control flags are refreshed from the flow config;
		// after that the bill's values are kept.
		if (isSaveStatus()) {
			boolean isManualPublishVie = ExtParameterUtils
					.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
							getSourceFlowId(), "isManualPublishVie", Boolean.FALSE,
							SrmCommonUtil.getPkValue(getBillObj(false))));
			getModel().setValue("isviepublish", Boolean.valueOf(isManualPublishVie));
			boolean isManualPublishBid = ExtParameterUtils
					.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
							getSourceFlowId(), "isManualPublishBid", Boolean.FALSE,
							SrmCommonUtil.getPkValue(getBillObj(false))));
			getModel().setValue("isbidpublish", Boolean.valueOf(isManualPublishBid));
			getModel().setValue("isopencontrol", Boolean.valueOf(isOpenControl));

		}
		// When opening is not controlled, all three opening schemes are hidden, and the caption
		// below is left as it was.
		if (!isOpenControl) {
			this.getView().setVisible(Boolean.FALSE, "tecscheme", "bizscheme", "aptscheme");
			return;
		}
		String parentEntityKey = this.getView().getParentView().getEntityId();
		// The qualification scheme shows only when the parent is not a tnd_apply bill and the full
		// bill's flow contains the aptitude-audit node. Otherwise it is hidden and, while the bill
		// is still saved, also cleared.
		if (!parentEntityKey.equals("tnd_apply")
				&& PdsFlowConfigUtils.existsSpecificNode(getBillObj(true), PdsBizNodeEnums.APTITUDEAUDIT.getValue())) {
			this.getView().setVisible(Boolean.TRUE, "aptscheme");
		} else {
			this.getView().setVisible(Boolean.FALSE, "aptscheme");
			if (isSaveStatus()) {
				getModel().setValue("aptscheme", null);
			}
		}
		LocaleString tecschemeTitle = null;
		// Open type "2" uses separate technical and business schemes, so bizscheme is shown and
		// the tec caption names the technical bid. Any other type uses a single opening scheme,
		// and bizscheme is hidden and cleared in saved status.
		if (getModel().getDataEntity().getString("opentype").equals("2")) {
			tecschemeTitle = new LocaleString(ResManager.loadKDString("开技术标管控方案。",
					"SrcProjectInfomationEdit_9", "scm-src-formplugin",new Object[0]));
			this.getView().setVisible(Boolean.TRUE, "bizscheme");
		} else {
			tecschemeTitle = new LocaleString(ResManager.loadKDString("开标管控方案",
					"SrcProjectInfomationEdit_10", "scm-src-formplugin",new Object[0]));
			this.getView().setVisible(Boolean.FALSE, "bizscheme");
			if (isSaveStatus()) {
				getModel().setValue("bizscheme", null);
			}
		}
		BasedataEdit tecscheme = (BasedataEdit) this.getView().getControl("tecscheme");
		tecscheme.setCaption(tecschemeTitle);
	}

	/**
	 * 设置谈判方案默认值
	 */
	public void setNegSchemeDefaultValue() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}

		// A default is chosen only while the parent is in saved status and the flow requires
		// negotiation; it uses the same filter and parameters as the F7 picker.
		if (isSaveStatus()) {
			boolean isNeedNegotiateControl = ExtParameterUtils.convertToBoolen(
					ExtParameterUtils.getExtParameterValueById("pds_flowconfig", getSourceFlowId(),
							"isNeedNegotiateControl", Boolean.FALSE, SrmCommonUtil.getPkValue(getBillObj(false))));
			if (isNeedNegotiateControl) {
				SchemeFilterUtils.setSchemeDefaultValue(this.getView(), this.getView().getModel().getDataEntity(),
						"src_negscheme_filter", "negscheme", getNegSchemeParamMap());
			}

		}
	}

	/**
	 * 所需要的过滤参数
	 */
	public Map<String, Object> getNegSchemeParamMap() {
		// sourcetype and srctype come from the parent bill, and the amounts from this form's scene
		// amounts. ismustinput is always false.
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("sourcetype", this.getView().getParentView().getModel().getDataEntity().getLong("sourcetype.id"));
		paramMap.put("srctype", this.getView().getParentView().getModel().getDataEntity().getLong("srctype.id"));
		paramMap.put("amount", getModel().getValue("sceneamount"));
		paramMap.put("taxamount", getModel().getValue("scenetaxamount"));
		paramMap.put("ismustinput", Boolean.FALSE);
		return paramMap;
	}

	/**
	 * Returns false when there is no parent; otherwise compares the parent's billstatus with the
	 * SAVE value.
	 */
	private boolean isSaveStatus() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return false;
		}
		DynamicObject billObj = parentView.getModel().getDataEntity();
		return billObj.getString("billstatus").equals(BillStatusEnum.SAVE.getVal());
	}

	/**
	 * Returns the primary key of the parent's srctype reference, or 0 without a parent; this value
	 * is the id used for every flow-config lookup.
	 */
	private long getSourceFlowId() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return 0;
		}
		DynamicObject billObj = parentView.getModel().getDataEntity();
		return SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
	}

	/**
	 * 获取 领域模型对象
	 *
	 * @param isAll
	 *            是否是所有含有分录
	 */
	private DynamicObject getBillObj(boolean isAll) {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return null;
		}
		// Passing true requests the parent data entity with its entries, which the flow-node check
		// needs; false returns the plain entity.
		if (isAll) {
			return parentView.getModel().getDataEntity(true);
		} else {
			return parentView.getModel().getDataEntity();
		}
	}
}
