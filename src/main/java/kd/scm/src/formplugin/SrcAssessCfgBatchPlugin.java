/*
 * Lets a user fill a batch of assessment-config entry rows in a child form and hands them back to
 * the parent view on save. beforeBindData copies the form's custom params into the header fields.
 * The header ratios then decide which index types the F7 offers and what weight a row gets when
 * its index type changes. Packages default from the header project, and a newly added row inherits
 * the package of the row above it. A row's scheme depends on its index type and on the score type,
 * so changing either one re-derives the scheme on the affected rows.
 */
package kd.scm.src.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcUsualUserUtils;

/**
 * 评标配置批量设置
 */
public class SrcAssessCfgBatchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		
		// 从页面参数获取默认值
		Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		// The project must be set before setPackageDefaultValue runs, because that method reads
		// project.id from the data entity and returns early when it is 0.
		this.getModel().setValue("project", paraMap.get("project"));
		
		this.getModel().setValue("scoretype", paraMap.get("scoretype"));
		this.getModel().setValue("scoremethod", paraMap.get("scoremethod"));
		this.getModel().setValue("isbyproject", paraMap.get("isbyproject"));
		// propertyChanged reads these ratios to default each row's weight, and beforeF7Select
		// reads them to decide which index types are offered.
		this.getModel().setValue("ratio_tec", paraMap.get("ratio_tec"));
		this.getModel().setValue("ratio_biz", paraMap.get("ratio_biz"));
		this.getModel().setValue("ratio_oth", paraMap.get("ratio_oth"));
		this.getModel().setValue("ratio_syn", paraMap.get("ratio_syn"));
		this.getModel().setValue("ratio_apt", paraMap.get("ratio_apt"));
		this.getModel().setValue("ratio_apt2",paraMap.get("ratio_apt2"));
		// 设置指标对应包的默认值
		setPackageDefaultValue();
	}
	
	/**
	 * The new row is taken to be the last one. If it is the only row, packages are queried from
	 * the project; otherwise the row before it is copied, so with 3 rows, row 1's package goes to
	 * row 2.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {		
		int count = getModel().getEntryRowCount("entryentity");
		if (count < 2) {
			setPackageDefaultValue();
		} else {
			getModel().setValue("package", getModel().getValue("package", count - 2), count - 1);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// One listener instance serves all four F7 fields, and beforeF7Select tells them apart by
		// property name; only scheme and scorer are checked for absence from the layout.
		BasedataEdit pkgEdit = this.getControl("package");
		pkgEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit fieldEdit = this.getView().getControl("indextype");
		fieldEdit.addBeforeF7SelectListener(this);
		
		// 评审方案选择
		BasedataEdit scheme = this.getView().getControl("scheme");
		if (scheme != null) {
			scheme.addBeforeF7SelectListener(this);
		}
		
		// 评分人选择
		BasedataEdit scorer = this.getView().getControl("scorer");
		if (scorer != null) {
			scorer.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		
		String opkey = ((AbstractOperate) evt.getSource()).getOperateKey();
		switch (opkey) {
			case "save":
				DynamicObjectCollection bidDocRows = this.getModel().getEntryEntity("entryentity");
				// With no rows, nothing is returned to the parent, but the save itself is not
				// cancelled.
				if (bidDocRows == null || bidDocRows.size() == 0) {
					return;
				}
				getView().returnDataToParent(bidDocRows);
				break;
			case "usualuser":
				// 获取打开页面参数
				long billId = SrcUsualUserUtils.getBillId("src_bidopen_config");
				// A billId of 0 or less means no page opens; the operation is cancelled either
				// way, so the platform does not go on to run it.
				if (billId > 0) {
					OpenFormUtils.openBillPage(getView(), "src_usualuser", billId, BillOperationStatus.EDIT, ShowType.Modal, null, null);
				}
				evt.setCancel(true);
				break;
			case "projectscorer":
				OpenFormUtils.openDynamicPage(getView(), "src_projectscorer", ShowType.Modal, null, null);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the last entry row's package field with every package of the header project, ordered
	 * by packagename; with 3 rows it writes row index 2. It does nothing when there are no rows or
	 * the project id is 0.
	 */
	private void setPackageDefaultValue() {
		int count = getModel().getEntryRowCount("entryentity");
		if (count == 0) { // 单据体不存在时
			return;
		}

		long projectId = getModel().getDataEntity().getLong("project.id");
		if (0L == projectId) { // 单据上无项目信息时
			return;
		}
		
		QFilter qFilter = new QFilter("project", QCP.equals, projectId);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7", "id", new QFilter[] { qFilter },
				"packagename");
		List<Long> packageList = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		getModel().setValue("package", packageList.toArray(new Object[packageList.size()]), count - 1);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataModel model = getModel();
		String key = e.getProperty().getName();

		switch (key) {
			case "indextype":
				// Every row of the change set is handled in turn.
				for (int i = 0; i < e.getChangeSet().length; i++) {
					int index = e.getChangeSet()[i].getRowIndex();
					
					DynamicObject row = model.getEntryRowEntity("entryentity", index);
					DynamicObject indexTypeObj = row.getDynamicObject("indextype");
					// The old scheme is cleared first so a scheme chosen for the previous index
					// type cannot survive the change; it is re-derived only when the parent is one
					// of the config bills below.
					model.setValue("scheme", null, index);
					
					if (indexTypeObj == null) {
						// Clearing the index type also clears the weight, and the row is left
						// without a scheme.
						model.setValue("weight", null, index);
						continue;
					}
					
					// 无父页面时直接返回
					IFormView parentView = this.getView().getParentView();
					if (Objects.isNull(parentView)) {
						continue;
					}
					
					// 评标配置单独设置权重以及评审方案
					if (Objects.equals(parentView.getEntityId(), "src_bidopen_config")) {
						// 根据指标类型自动过滤评审方案
						Map<String, Object> paramMap = new HashMap<>(2);
						paramMap.put("indextypeid", SrmCommonUtil.getPkValue(indexTypeObj));
						paramMap.put("scoretype", model.getDataEntity().getString("scoretype"));
						paramMap.put("scoremethod", model.getDataEntity().getString("scoremethod"));
						SchemeFilterUtils.autoSetScheme(parentView, index, paramMap, model);
						
						// 根据指标类型设置默认权重
						String baseType = indexTypeObj.getString("basetype");
						// The weight defaults to the header ratio for the index's base type, so
						// basetype "2" with ratio_biz 40 gives a weight of 40; any other basetype
						// leaves the weight as it was.
						switch(baseType) {
						case "1": // 技术
							model.setValue("weight", model.getValue("ratio_tec"), index);
							break;
						case "2": // 商务
							model.setValue("weight", model.getValue("ratio_biz"), index);
							break;
						case "3": // 其他
							model.setValue("weight", model.getValue("ratio_oth"), index);
							break;
						case "6": // 综合
							model.setValue("weight", model.getValue("ratio_syn"), index);
							break;
						case "4": // 资格性检查
							model.setValue("weight", model.getValue("ratio_apt"), index);
							break;
						case "7": // 资格性检查2
							model.setValue("weight", model.getValue("ratio_apt2"), index);
							break;
						}
					}
					
					// For aptitude configs the header ratios are not used: base types 4 and 7 get
					// a fixed weight of 100.
					if (Objects.equals(parentView.getEntityId(), "src_aptitudeconfig")
							|| Objects.equals(parentView.getEntityId(), "src_aptitudeconfig2")) {					
						// 根据指标类型自动过滤评审方案
						SchemeFilterUtils.autoSetScheme(parentView, model, index);
						
						String baseType = indexTypeObj.getString("basetype");
						switch(baseType) {
						case "4": // 资格性检查
						case "7": // 资格性检查2
							getModel().setValue("weight", 100, index);
							break;
						}
					}
				}
				
				break;
			case "scoretype":
				// The new score type, with "1" passed as the fallback, is applied to every row,
				// not only the current one.
				String scoreType = PdsCommonUtils.object2String(e.getChangeSet()[0].getNewValue(), "1");
				
				// 根据评分类型自动过滤评审方案
				Map<String, Object> schemeParams = new HashMap<>(2);
				schemeParams.put("scoretype", scoreType);
				DynamicObjectCollection rows = model.getEntryEntity("entryentity");
				// The same map is reused, and indextypeid is overwritten on each pass so every
				// row's lookup uses its own index type.
				for (int i = 0; i < rows.size(); i++) {
					schemeParams.put("indextypeid", SrmCommonUtil.getPkValue(rows.get(i).getDynamicObject("indextype")));
					long schemeId = SchemeFilterUtils.getFirstSchemeId(getModel().getDataEntity().getDynamicObject("project"), "src_bidopen_config", schemeParams);
					// A scheme id of 0 means no matching scheme, so the row's scheme is cleared
					// rather than left stale.
					if (schemeId == 0) {
						model.setValue("scheme", null, i);
					} else {
						model.setValue("scheme", schemeId, i);
					}
				}
				break;
			case "bidattach":
				AttachmentUtils.setAttachFileName(getView(), model.getEntryCurrentRowIndex("entryentity"));
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		IDataModel model = getModel();
		String key = evt.getProperty().getName();
		
		switch(key) {
			case "indextype":
				List<String> indexTypes = new ArrayList<>(4);
				// Technical, business and other types are offered when isFinalValue holds or their
				// ratio is positive; the remaining three need a positive ratio. With ratio_tec 60,
				// ratio_biz 40, the rest 0 and isFinalValue false, only basetypes 1 and 2 can be
				// chosen.
				if (SrcBidAssessUtils.isFinalValue(getModel()) || model.getDataEntity().getBigDecimal("ratio_tec").compareTo(BigDecimal.ZERO) > 0) {
					indexTypes.add("1");
				}
				
				if (SrcBidAssessUtils.isFinalValue(getModel()) || model.getDataEntity().getBigDecimal("ratio_biz").compareTo(BigDecimal.ZERO) > 0) {
					indexTypes.add("2");
				}
				
				if (SrcBidAssessUtils.isFinalValue(getModel()) || model.getDataEntity().getBigDecimal("ratio_oth").compareTo(BigDecimal.ZERO) > 0) {
					indexTypes.add("3");
				}
				
				if (model.getDataEntity().getBigDecimal("ratio_syn").compareTo(BigDecimal.ZERO) > 0) {
					indexTypes.add("6");
				}
				
				if (model.getDataEntity().getBigDecimal("ratio_apt").compareTo(BigDecimal.ZERO) > 0) {
					indexTypes.add("4");
				}
				
				if (model.getDataEntity().getBigDecimal("ratio_apt2").compareTo(BigDecimal.ZERO) > 0) {
					indexTypes.add("7");
				}
				
				ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("basetype", QCP.in, indexTypes));
				
				break;
			case "package": // 指标所属包的范围
				String objectName = evt.getProperty().getName();
				long projectId = model.getDataEntity().getLong("project.id");
				
				if (StringUtils.equals(objectName, "package")) {
					ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
					QFilter qFilter = new QFilter("project", QCP.equals, projectId);
					// The list filter is set to the header project, so only that project's
					// packages can be chosen.
					showParameter.getListFilterParameter().setFilter(qFilter);
				}
				break;
			case "scheme":
				IFormView parentView = getView().getParentView();
				if (null == parentView) {
					return;
				}
				
				// Scheme filtering needs the row's index type, this form's score type, the
				// parent's entity id and the bill held by the parent's parent view; if either view
				// is missing, no filter is added here.
				DynamicObject row = model.getEntryRowEntity("entryentity", evt.getRow());
				// This form's custom params map receives the row's values and is passed on as the
				// filter parameters.
				Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
				paramMap.put("indextypeid", SrmCommonUtil.getPkValue(row.getDynamicObject("indextype")));
				paramMap.put("scoretype", model.getDataEntity().getString("scoretype"));
				
				IFormView pparentView = parentView.getParentView();
				if (null == pparentView) {
					return;
				}
				
				DynamicObject billObj = pparentView.getModel().getDataEntity();
				SchemeFilterUtils.setSchemeF7Filter(evt, billObj, parentView.getEntityId(), paramMap);
				break;
			case "scorer":
				ExpertFilterUtils.setExpertF7Filter(getView(), evt);
				break;
		}
	}
	
}
