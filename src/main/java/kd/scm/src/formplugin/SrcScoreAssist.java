/*
 * Backs a scoring assistant form where a scorer views, fills in, saves and submits score rows held
 * in the "score_entry" grid. When opened, it loads rows for a project or a set of score tasks
 * passed in as custom parameters, or else opens a query form whose close callback reloads the
 * grid. Every toolbar operation is cancelled at the platform level and routed here, and most of
 * them open related lists or bills filtered by the project ids found in the grid rows. Field edits
 * pass through propertyChanged, which fills in dependent fields and runs
 * SrcScoreFacade.inputControl, with the isChanging flag guarding against re-entry.
 */
package kd.scm.src.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.bizurge.SrcBizUrgeUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcAptitudeUtils;

import org.apache.commons.lang.StringUtils;

public class SrcScoreAssist extends AbstractFormPlugin {

	/**
	 * Re-entry guard: model setValue calls made here fire propertyChanged again, and while this
	 * flag is true those nested events skip inputControl.
	 */
	private boolean isChanging = false;
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Only the window caption changes here; basetype "4" and "7" each get their own localized
		// caption, and any other value keeps the default.
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String baseType = PdsCommonUtils.object2String(showParameter.getCustomParams().get("basetype"), "");
		if ("4".equals(baseType)) {
			showParameter
					.setCaption(ResManager.loadKDString("资质预审助手", "SrcScoreAssist_8", "scm-src-formplugin"));
		} else if ("7".equals(baseType)) {
			showParameter
					.setCaption(ResManager.loadKDString("资质后审助手", "SrcScoreAssist_9", "scm-src-formplugin"));
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		
		String baseType = PdsCommonUtils.object2String(paramMap.get("basetype"), "");
		if ("4".equals(baseType)) {
			// The set of hidden controls depends on basetype: "4" hides only quoteanalyse, while
			// "7" and every other value also hide the supplier reply fields and tblautoscore.
			getView().setVisible(false, new String[]{"quoteanalyse"});
		} else if ("7".equals(baseType)) {
			getView().setVisible(false, new String[]{"quoteanalyse", "tblautoscore"});
			
			getView().setVisible(false, new String[]{"aptitudereply", "aptitudereply_fj", "tblautoscore"});
		} else {
			getView().setVisible(false, new String[]{"aptitudereply", "aptitudereply_fj", "tblautoscore"});
		}
		
		// Rows are loaded directly when either a project id (from "project" or "pkId") or a
		// non-empty "scoretask" set was passed; otherwise the user must pick them in the query
		// form first.
		long projectId = getProjectId();
		Set<Long> scoreTaskIdSet = getScoreTaskIdSet();
		if (projectId > 0 || (null != scoreTaskIdSet && scoreTaskIdSet.size() > 0)) {
			SrcScoreContext context = SrcScoreFacade.createScoreContext(this.getView());
			context.setProjectId(projectId);
			context.setProjectSet(scoreTaskIdSet);
			// Writes the resolved project id back into the form's custom parameter map, so later
			// lookups of "project" in this view read it from there.
			paramMap.put("project", projectId);
			context.setParamMap(paramMap);
			this.getModel().setValue("projectid", projectId);
			
			refreshData(context);
		} else {
			String entityName = "src_evaluateassist".equals(this.getView().getEntityId()) ? "src_evaluatequery" : "src_scorequery";
			// The "query" callback id routes the query form's return value to closedCallBack,
			// which reloads the grid from it.
			OpenFormUtils.openDynamicPage(getView(), entityName, ShowType.NonModal, paramMap, new CloseCallBack(this, "query"));
		}
		
		// Scoring by supplier starts either when the project's source flow config enables it or
		// when the caller passed scorebysup; for a project id of 0 only the parameter counts.
		if (isScoreBySupplier(projectId) || (PdsCommonUtils.object2Boolean(PdsCommonUtils.getCustomParamValue(this.getView(), "scorebysup")))) { // 按供应商评分
			scoreBySup();
		}
	}

	/**
	 * Loads score rows into the grid from the given context, then adjusts field visibility to
	 * match the project of the first row.
	 */
	protected void refreshData(SrcScoreContext context) {
		// A context that came back from the query form may have no parameters, so the view's own
		// custom parameters are used instead.
		if (context.getParamMap() == null || context.getParamMap().size() == 0) {
			context.setParamMap(this.getView().getFormShowParameter().getCustomParams());
		}
		// These four facade calls run in this order on one shared context: field list, filter,
		// query, then loading into the model.
		SrcScoreFacade.getSelectFields(context);
		SrcScoreFacade.getQFilter(context);
		SrcScoreFacade.queryScoreData(context);
		SrcScoreFacade.loadScoreData(context);
		
		// With an empty grid, projectObj stays null and both visibility helpers get null.
		DynamicObject projectObj = null;
		if (this.getModel().getEntryRowCount("score_entry") > 0) {
			projectObj = this.getModel().getEntryEntity("score_entry")
					.get(0).getDynamicObject("project");
		}
		SrcBidOpenFacade.setPurlistFieldVisible(getView(), "score_entry", "purlistname", projectObj);
		
		SrcAptitudeUtils.showOrHideSupplierReply(getView(), projectObj);
		
		// The serialized filter is kept in the page cache under "qfilter" so it is available after
		// this call.
		this.getView().getPageCache().put("qfilter", context.getScoreQFilter().toSerializedString());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		String propertyName = evt.getProperty().getName();
		// Every row of the change set is handled in turn.
		for (int i = 0; i < evt.getChangeSet().length; i++) {
			Object newValue = evt.getChangeSet()[i].getNewValue();
			int rowIndex = evt.getChangeSet()[i].getRowIndex();
			switch (propertyName) {
			case "isfitted":
				setValueByIsFitted(newValue, rowIndex);
				inputControl(rowIndex);
				break;
			case "value":
				// A cleared value marks the row as not scored and skips inputControl.
				if (StringUtils.isEmpty(String.valueOf(newValue))) {
					this.getModel().setValue("scorerscored", Boolean.valueOf(false), rowIndex);
					break;
				}
				// A non-numeric entry is erased; that setValue fires this handler again with an empty
				// value, which then clears scorerscored.
				if (!SrcScoreHelper.isNumberValue(String.valueOf(newValue))) {
					this.getModel().setValue("value", null, rowIndex);
					break;
				}
			// A valid numeric "value" falls through to this case, so value and note edits both end in
			// inputControl unless a guarded update is under way.
			case "note":
				if (isChanging) {
					return;
				}
				inputControl(rowIndex);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fills note, value and scorerscored from the pass/fail choice in isfitted, setting isChanging
	 * first so that the resulting change events do not run inputControl.
	 */
	private void setValueByIsFitted(Object newValue, int rowIndex) {
		isChanging = true;
		// Clearing the choice blanks the note and value and marks the row unscored.
		if (newValue == null) {
			this.getModel().setValue("note", null, rowIndex);
			this.getModel().setValue("value", null, rowIndex);
			this.getModel().setValue("scorerscored", "0", rowIndex);
			isChanging = false;
			return;
		}
		
		DynamicObjectCollection cols = this.getModel().getEntryEntity("score_entry");
		// Before the current row is handled, isfitted is reset to false on every row whose index
		// does not allow it.
		setIsFittedValue(cols);
		
		DynamicObject index = ((DynamicObject) cols.get(rowIndex)).getDynamicObject("index");
		if (Objects.isNull(index)) {
			isChanging = false;
			return;
		}
		
		// Rows whose index does not have isfitted set get no automatic value.
		if (!index.getBoolean("isfitted")) {
			isChanging = false;
			return;
		}
		
		if ((Boolean) newValue) {
			// A pass writes the localized "qualified" note and a full score: "100" when
			// scoremethod is "1", otherwise the index's own score.
			this.getModel().setValue("note", 
					ResManager.loadKDString("合格", "SrcScoreAssist_5", "scm-src-formplugin"), rowIndex);
			if ("1".equals(index.getString("scoremethod"))) {
				this.getModel().setValue("value", "100", rowIndex);
			} else {
				// Rounds the index score to two decimals with rounding mode 5 (ROUND_HALF_DOWN);
				// for example 7.125 becomes 7.12.
				Object value = index.getBigDecimal("score").setScale(2, 5);
				this.getModel().setValue("value", value, rowIndex);
			}
		} else {
			this.getModel()
					.setValue("note", 
							ResManager.loadKDString("不合格", "SrcScoreAssist_6", "scm-src-formplugin"), rowIndex);
			// A fail writes the localized "unqualified" note and a value of "0".
			this.getModel().setValue("value", "0", rowIndex);
		}
		this.getModel().setValue("scorerscored", "1", rowIndex);
		isChanging = false;
	}

	/**
	 * Walks the rows in order, using the counter i as the row index, and stops at the first row
	 * with no index.
	 */
	private void setIsFittedValue(DynamicObjectCollection cols) {
		int i = 0;
		for (DynamicObject col: cols) {
			DynamicObject index = col.getDynamicObject("index");
			if (Objects.isNull(index)) {
				return;
			}
					
			if (!index.getBoolean("isfitted")) {
				// beginInit/endInit wrap the write so the model treats it as initialization rather
				// than a user edit.
				this.getModel().beginInit();
				this.getModel().setValue("isfitted", Boolean.valueOf(false), i);
				this.getModel().endInit();
			}
			i++;
		}
	}

	/**
	 * Delegates row input rules to the facade once, with the flag set so that model changes made
	 * inside it are not handled again.
	 */
	protected void inputControl(int rowIndex) {
		if (isChanging) {
			return;
		}
		isChanging = true;
		SrcScoreFacade.inputControl(this.getView(), rowIndex);
		isChanging = false;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// Every operation is cancelled before dispatch, so the platform never runs its default
		// handling; the matching method below does all the work, and unknown keys do nothing.
		args.setCancel(true);
		switch (opKey) {
		case "query":
			scoreQuery();
			break;
		case "autoscore":
			autoScore();
			break;
		case "save":
			saveScoreData();
			break;
		case "submit":
			// Submission always passes the "scoresubmit" op key to the facade, whatever the
			// triggering key was.
			submitScoreData("scoresubmit");
			break;
		case "suggestion":
			submitSuggestion();
			break;
		case "analyse":
			openAnalyse();
			break;
		case "quoteanalyse":
			openQuoteAnalyse();
			break;
		case "purlist":
			openSupplierList();
			break;
		case "answer":
			openAnswer();
			break;
		case "biddoc":
			openBiddoc("src_bidassess_doc");
			break;
		case "biddoctpl":
			openBiddoc("src_biddoc_src");
			break;
		case "scorebysup":
			scoreBySup();
			break;
		case "logquery":
			openReturnQuery();
			break;
		case "close":
			// The parent view is refreshed before this form closes.
			PdsCommonUtils.refreshParentView(getView());
			this.getView().close();
			break;
		case "querysup":
			querySup();
			break;
		}
	}
	
	private void querySup() {
		Map<String, Object> paramMap = new HashMap<>(4);
		paramMap.put("opkey", "businessquery|srm_supplier");
		paramMap.put("entityname", "src_project");
		Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
		// Uses the "project" custom parameter and falls back to the current grid row's project
		// when that is 0.
		long projectId = PdsCommonUtils.object2Long(customParamMap.get("project"));
		if (projectId == 0) {
			int entryIndex = this.getModel().getEntryCurrentRowIndex("score_entry");
			DynamicObject row = this.getModel().getEntryRowEntity("score_entry", entryIndex);
			if (row != null) {
				projectId = row.getLong("project.id");
			}
		}
		if (projectId > 0) {
			paramMap.put("projectid", projectId);
			DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
			SrcBizUrgeUtils.businessQuery(this.getView(), paramMap, billObj);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择寻源项目。", "SrcScoreAssist_7", "scm-src-formplugin"));
		}
	}
	
	/**
	 * 按供应商评分
	 */
	private void scoreBySup() {
		// Scoring by supplier is refused when any row has a purchase list (purlistname id > 0).
		DynamicObjectCollection rows = this.getModel().getEntryEntity("score_entry");
		boolean isByPurlist = false;
		if (rows.size() > 0) {
			isByPurlist = rows.stream().anyMatch(e -> e.getLong("purlistname.id") > 0);
		}
		if (isByPurlist) {
			getView().showTipNotification(
					ResManager.loadKDString("本项目是按标的下达评标任务，暂不支持按供应商评分。", "SrcScoreAssist_12", "scm-src-formplugin"));
			return;
		}

		// The actual handling lives in an extension plugin registered as "ISrcScoreOpenBySup";
		// when none is registered, nothing happens.
		IExtPluginHandler openScoreBySupHandle = (IExtPluginHandler) ExtPluginFactory.getInstance()
				.getExtPluginInstance("ISrcScoreOpenBySup");
		if (null != openScoreBySupHandle) {
			ExtPluginContext context = new ExtPluginContext();
			context.setView(getView());
			openScoreBySupHandle.process(context);
		}
	}

	private void scoreQuery() {
		// Opens the query form with no parameters; its return value reaches
		// scoreQuery(ClosedCallBackEvent) through the "query" callback.
		String entityName = "src_evaluateassist".equals(this.getView().getEntityId()) ? "src_evaluatequery" : "src_scorequery";
		OpenFormUtils.openDynamicPage(getView(), entityName, ShowType.NonModal, null, new CloseCallBack(this, "query"));
	}
	
	private void autoScore() {
		DynamicObjectCollection rows = ((AbstractFormDataModel) this.getModel()).getEntryEntity("score_entry");
		if (rows == null || rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("您没有待评标的项目。", "SrcScoreAssist_0", "scm-src-formplugin"));
			return;
		}
		// Only asks for confirmation; scoring runs in autoScoreConfirm after confirmCallBack
		// receives a Yes result for "autoscore".
		String bidName = ((DynamicObject) this.getModel().getValue("project")).getString("bidname");
		this.getView().showConfirm(String.format(
				ResManager.loadKDString("%1$s 将自动评分，请先保存当前评分结果，是否继续？", "SrcScoreAssist_1", "scm-src-formplugin"), bidName),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("autoscore"));
	}

	private void openAnalyse() {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();

		DynamicObjectCollection rows = ((AbstractFormDataModel) this.getModel()).getEntryEntity("score_entry");
		// Collects the distinct project ids of all grid rows, which limits the analysis list to
		// those projects.
		Set<Long> projectSet = rows.stream().map(e -> e.getLong("project.id"))
				.collect(Collectors.toSet());
		if (projectSet == null || projectSet.size() <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择寻源项目。", "SrcScoreAssist_7", "scm-src-formplugin"));
			return;
		}
		QFilter qFilter = new QFilter("project", "in", projectSet);
		// Evaluation entities open the evaluation analysis list; all others open the score
		// analysis list.
		String entityName = SrcScoreFacade.isEvaluateScore(this.getView().getEntityId()) ? "src_evaluateanalyse"
				: "src_scoreanalyse";
		OpenFormUtils.openListPage(getView(), entityName, ShowType.MainNewTabPage, paramMap, qFilter, null);
	}

	private void openReturnQuery() {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		DynamicObjectCollection rows = ((AbstractFormDataModel) this.getModel()).getEntryEntity("score_entry");
		Set<Long> projectSet = rows.stream().map(e -> e.getLong("project.id"))
				.collect(Collectors.toSet());
		if (projectSet == null || projectSet.size() <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择寻源项目。", "SrcScoreAssist_7", "scm-src-formplugin"));
			return;
		}
		QFilter qFilter = new QFilter("project", "in", projectSet);
		// Keeps only return records where the current user is either the scorer or the agent.
		qFilter.and(new QFilter("scorer", "=", RequestContext.get().getCurrUserId())
				.or("agent", "=", RequestContext.get().getCurrUserId()));
		String entityName = SrcScoreFacade.isEvaluateScore(this.getView().getEntityId()) ? "src_evaluatereturn"
				: "src_scorereturn";
		OpenFormUtils.openListPage(getView(), entityName, ShowType.MainNewTabPage, paramMap, qFilter, null);
	}
	
	private void openQuoteAnalyse() {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		
		DynamicObjectCollection rows = ((AbstractFormDataModel) this.getModel()).getEntryEntity("score_entry");
		// Only rows that pass the basetype test against "2" add their project, so with no such
		// rows the user is told they lack price-scoring access.
		Set<Long> projectSet = rows.stream()
				.filter(e -> SrcBidOpenUtils.BASETYPE_BIZ.endsWith(e.getString("basetype")))
				.map(e -> e.getLong("project.id")).collect(Collectors.toSet());
		if (projectSet == null || projectSet.size() <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"您未选择寻源项目，或没有评商价格标权限，不能查看商务价格信息。", "SrcScoreAssist_14", "scm-src-formplugin"));
			return;
		}
		QFilter qFilter = new QFilter("project", "in", projectSet);
		OpenFormUtils.openListPage(getView(), "src_analysetool", ShowType.MainNewTabPage, paramMap, qFilter, null);
	}

	private void openSupplierList() {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		DynamicObjectCollection rows = ((AbstractFormDataModel) this.getModel()).getEntryEntity("score_entry");
		Set<Long> projectSet = rows.stream().map(e -> e.getLong("project.id"))
				.collect(Collectors.toSet());
		// With no projects in the grid, nothing opens and no message is shown.
		if (projectSet == null || projectSet.size() <= 0) {
			return;
		}
		QFilter qFilter = new QFilter("project", "in", projectSet);
		// Limits the list to rows with a supplier and an entry status beyond the TOQUOTE value.
		qFilter.and("supplier", ">", 0);
		qFilter.and("entrystatus", ">", ProjectStatusEnums.TOQUOTE.getValue());
		OpenFormUtils.openListPage(getView(), "src_supplierpurlist", ShowType.MainNewTabPage, paramMap, qFilter, null);
	}

	private void openAnswer() {
		int entryIndex = this.getModel().getEntryCurrentRowIndex("score_entry");
		DynamicObject row = this.getModel().getEntryRowEntity("score_entry", entryIndex);
		// Without a current row, projectId stays 0 and the question list opens unfiltered.
		long projectId = 0;
		if (row != null) {
			projectId = row.getLong("project.id");
		}
		if (projectId != 0) {
			Map<String, Object> customParams = new HashMap<>(1);
			customParams.put("project", projectId);
			QFilter qFilter = new QFilter("project", "=", projectId);
			Object baseTypeObj = PdsCommonUtils.getCustomParamValue(this.getView(), "basetype");
			// When the basetype parameter is present but neither equals nor contains "2",
			// questions of questype "2" are filtered out.
			if (null != baseTypeObj && !PdsCommonUtils.isEqualOrContain(baseTypeObj, "2")) {
				qFilter.and("questype", "!=", "2");
			}
			OpenFormUtils.openListPage(getView(), "src_question", ShowType.MainNewTabPage, customParams, qFilter, null);
		} else {
			OpenFormUtils.openListPage(getView(), "src_question", ShowType.MainNewTabPage, null, null, null);
		}
	}

	private void saveScoreData() {
		// The facade builds the context from the view and reports the outcome, since showMessage
		// is true.
		SrcScoreContext context = SrcScoreFacade.createScoreContext(this.getView());
		context.setShowMessage(true);
		SrcScoreFacade.saveScoreData(context);
	}

	private void submitScoreData(String opKey) {
		// Stops before any facade call if a row marked as scored has a non-numeric value.
		if (!isValidate()) {
			return;
		}
		
		DynamicObjectCollection rows = this.getModel().getEntryEntity("score_entry");
		// Score task ids are taken before submitting so they can be passed to the suggestion form
		// afterwards.
		Set<Long> scoreTaskIds = rows.stream().map(e -> e.getLong("billid"))
				.collect(Collectors.toSet());
		
		SrcScoreContext context = SrcScoreFacade.createScoreContext(this.getView());
		context.setOpKey(opKey);
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		
		long projectId = getProjectId();
		// With no project in the parameters, the first selected row's project (or the first row
		// that has one) is used and written back into the parameters.
		if (projectId == 0) {
			projectId = getUniqueProjectIdByEntry();
			paramMap.put("project", projectId);
		}
		context.setParamMap(paramMap);
		context.setProjectId(projectId);
		
		boolean isNeedSuggestion = SrcScoreHelper.isNeedSuggestion(this.getView(), projectId);
		// When a suggestion is needed, the facade's own message is suppressed because the
		// suggestion form opens after a successful commit.
		if (isNeedSuggestion) {
			context.setShowMessage(false);
		} else {
			context.setShowMessage(true);
		}
		SrcScoreFacade.submitScoreData(context);
		// A failed commit shows the facade's message and never opens the suggestion form.
		if (!context.isCommitSucced()) {
			this.getView().showMessage(context.getCommitMessage());
			return;
		}
		
		if (isNeedSuggestion) {
			paramMap.put("scoretask", scoreTaskIds);
			OpenFormUtils.openDynamicPage(getView(), "src_submitsuggestion", ShowType.Modal, paramMap, new CloseCallBack(this, "suggestion"));
		}
	}

	private boolean isValidate() {
		// Row numbers in messages start at 1; for example, a scored third row holding "abc" adds
		// the message for row 3.
		int i = 1;
		boolean isValidate = true;
		StringBuilder msgBuilder = new StringBuilder();
		
		DynamicObjectCollection cols = this.getModel().getEntryEntity("score_entry");
		for (DynamicObject col: cols) {
			boolean scored = col.getBoolean("scorerscored");
			if (scored) {
				String value = col.getString("value");
				// Only rows with scorerscored set are checked; unscored rows may hold any value.
				if (!SrcScoreHelper.isNumberValue(String.valueOf(value))) {
					msgBuilder.append(String.format(ResManager.loadKDString("第%s行输入的值不合法。", "SrcScoreAssist_10", "scm-src-formplugin"), i));
					msgBuilder.append("\r\n");
				} 
			}
			i++;
		}
		if (msgBuilder.length() > 0) {
			this.getView().showMessage(
				ResManager.loadKDString("提交失败", "SrcScoreAssist_11", "scm-src-formplugin"), 
				msgBuilder.toString(), MessageTypes.Commit);
			isValidate = false;
		}
		return isValidate;
	}

	private void submitSuggestion() {
		// Evaluation entities open the opinion form and get basetype "8" in the parameters; others
		// open the suggestion form.
		String entityName = SrcScoreFacade.isEvaluateScore(this.getView().getEntityId())
				? "src_submitopinion" : "src_submitsuggestion";
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		long projectId = getProjectId();
		if (projectId == 0) {
			projectId = getUniqueProjectIdByEntry();
			paramMap.put("project", projectId);
		}
		DynamicObjectCollection rows = this.getModel().getEntryEntity("score_entry");
		Set<Long> scoreTaskIds = rows.stream().map(e -> e.getLong("billid"))
				.collect(Collectors.toSet());
		paramMap.put("scoretask", scoreTaskIds);
		
		if(SrcScoreFacade.isEvaluateScore(this.getView().getEntityId())){
			paramMap.put("basetype", "8");
		}

		SrcScoreContext context = SrcScoreFacade.createScoreContext(this.getView());
		context.setShowMessage(false);
		// The current scores are saved silently before the modal form opens.
		SrcScoreFacade.saveScoreData(context);
		OpenFormUtils.openDynamicPage(getView(), entityName, ShowType.Modal, paramMap,
				new CloseCallBack(this, "suggestion"));
	}

	private void openBiddoc(String entityName) {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		// Takes the project from the "project" parameter, or from the current row when that is 0;
		// the resolved id and the set of row basetypes are put into the shared parameter map.
		long projectId = PdsCommonUtils.object2Long(paramMap.get("project"));
		if (projectId == 0) {
			int entryIndex = this.getModel().getEntryCurrentRowIndex("score_entry");
			DynamicObject row = this.getModel().getEntryRowEntity("score_entry", entryIndex);
			if (row != null) {
				projectId = row.getLong("project.id");
			}
		}
		if (projectId > 0) {
			paramMap.put("project", projectId);
			DynamicObjectCollection rows = this.getModel().getEntryEntity("score_entry");
			Set<String> baseTypeSet = rows.stream().map(e -> e.getString("basetype"))
					.collect(Collectors.toSet());
			paramMap.put("basetype", baseTypeSet);
			
			if ("src_biddoc_src".equals(entityName)) {
				// The purchaser tender document is looked up by parentid holding the project id as
				// a string and by entitykey; when there is none, a tip is shown instead.
				QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
				qfilter.and("entitykey", "=", "src_biddoc_src");
				DynamicObject docObj = QueryServiceHelper.queryOne(entityName, "id", qfilter.toArray());
				if (null != docObj) {
					OpenFormUtils.openBillPage(this.getView(), entityName, docObj.get("id"), BillOperationStatus.VIEW,
							ShowType.MainNewTabPage, paramMap, null);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("该寻源项目无采购方招标文件。",
							"SrcScoreAssist_13", "scm-src-formplugin"));
				}
			} else {
				// For other entities the project id itself is used as the primary key of the bill
				// to view.
				OpenFormUtils.openBillPage(this.getView(), entityName, projectId, BillOperationStatus.VIEW,
						ShowType.MainNewTabPage, paramMap, null);
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择寻源项目。", "SrcScoreAssist_7", "scm-src-formplugin"));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only the "query" callback is handled here; other action ids are ignored.
		switch (actionId) {
		case "query":
			scoreQuery(evt);
			break;
		}
	}
	
	private void scoreQuery(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData instanceof SrcScoreContext) {
			long projectId = ((SrcScoreContext) returnData).getProjectId();
			// A project id of 0 clears projectid, but the grid is still refreshed from the
			// returned context; any non-context return (such as closing without a choice) only
			// clears projectid.
			if (projectId == 0) {
				this.getModel().setValue("projectid", null);
			} else {
				this.getModel().setValue("projectid", projectId);
			}
			refreshData((SrcScoreContext) returnData);
		} else {
			this.getModel().setValue("projectid", null);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any result other than Yes ends here without action.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if (evt.getCallBackId().equals("autoscore")) {
			autoScoreConfirm();
		}
	}

	private void autoScoreConfirm() {
		// Uses the form's project field as the project to score automatically.
		long projectId = SrmCommonUtil.getPkValue((DynamicObject) this.getModel().getValue("project"));
		SrcScoreContext context = SrcScoreFacade.createScoreContext(this.getView());
		context.setShowMessage(true);
		context.setProjectId(projectId);
		SrcScoreFacade.autoScoreForProject(context);
		// The supplier id is reset to 0 on the same context before it is reused to reload the
		// grid.
		context.setSupplierId(0L);
		refreshData(context);
	}
	
	/**
	 * Returns the "project" parameter when positive, otherwise the "pkId" parameter, and 0 when
	 * the parameter map is null.
	 */
	private long getProjectId() {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		if (null == paramMap) {
			return 0L;
		}
		
		long projectId = PdsCommonUtils.object2Long(paramMap.get("project"));
		if (projectId > 0L) {
			return projectId;
		}
		
		return PdsCommonUtils.object2Long(paramMap.get("pkId"));
	}
	
	/**
	 * Returns null when no "scoretask" parameter was passed, which afterCreateNewData treats like
	 * an empty set.
	 */
	private Set<Long> getScoreTaskIdSet() {
		Object scoreTaskIdSet = PdsCommonUtils.getCustomParamValue(this.getView(), "scoretask");
		if (null == scoreTaskIdSet) {
			return null;
		}
		return PdsCommonUtils.object2Set(scoreTaskIdSet);
	}
	
	/**
	 * Resolution order: the first selected row's project, then the first row in the grid that has
	 * a project, then 0 for an empty grid or rows with none.
	 */
	private long getUniqueProjectIdByEntry() {
		long projectId = 0L;
		if (this.getModel().getEntryRowCount("score_entry") == 0) {
			return projectId;
		}
		EntryGrid entryGrid = getView().getControl("score_entry");
		int[] selectIndexs = entryGrid.getSelectRows();
		if (selectIndexs.length > 0) {
			DynamicObject project = this.getModel().getEntryRowEntity("score_entry", selectIndexs[0]).getDynamicObject("project");
			if (null != project) {
				return project.getLong("id");
			}
		}
		
		DynamicObjectCollection cols = this.getModel().getEntryEntity("score_entry");
		for (DynamicObject col: cols) {
			DynamicObject project = col.getDynamicObject("project");
			if (null != project) {
				return project.getLong("id");
			}
		}
		return projectId;
	}
	
	/**
	 * 项目是否按供应商评分
	 * @param projectId 寻源项目id
	 * @return boolean true 按供应商评分
	 */
	public boolean isScoreBySupplier(long projectId) {
		// A zero id or a missing project means not by supplier, with no config lookup.
		if (projectId == 0) {
			return false;
		}
		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", 
				"srctype.id", new QFilter[] {new QFilter("id", "=", projectId)});
		if (null == projectObj) {
			return false;
		}
		long sourceFlowId = projectObj.getLong("srctype.id");
		// Reads the "isScoreBySupplier" parameter of the project's source flow type from the
		// pds_flowconfig extension parameters, with false as the default.
		return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isScoreBySupplier", false, projectId));
	}
	
}
