/*
 * Applies offline scores from a submitted result bill to the scorer detail rows, the score tasks
 * and, for aptitude audits, the bid-open package. setScorerDetailValue first asks
 * SrcBidassessTecsumOfflineValidator whether the bill is offline. It then builds one map of
 * entered values keyed by score task id, which both the scorer-detail pass and the task-status
 * pass read. The evaluate flag, taken from the bill's entity name, switches the entities used,
 * where the project id comes from and whether grades are written. The parent entity key picks
 * which index base types are touched, and each pass saves its edited rows in one batch.
 */
package kd.scm.src.formplugin.compext;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreFacade;

public class SrcBidassessTecsumSetDetailValue implements IExtendPlugin {

	private static final long serialVersionUID = 1L;

	public void setScorerDetailValue(DynamicObject billObj) {
		if (!isOfflineScore(billObj)) {
			return;
		}

		// Evaluate mode is decided once and passed to every step below.
		boolean isEvaluate = SrcScoreFacade.isEvaluateScore(billObj.getDataEntityType().getName());

		Map<String, Object> scoretaskMap = getScoretaskMap(billObj);
		setScorerDetailValue(billObj, scoretaskMap, isEvaluate);
		setScoreTaskStatus(billObj, scoretaskMap, isEvaluate);
		setBidOpenStatus(billObj, isEvaluate);
	}

	protected void setBidOpenStatus(DynamicObject billObj, boolean isEvaluate) {
		// Evaluate bills have no bid-open package to update.
		if (isEvaluate) {
			return;
		}

		// Packages link by billid to the bill's own id; only the two aptitude audit keys set flags
		// and dates, other keys save the rows unchanged.
		QFilter qfilters = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidopenpackage", false);
		DynamicObject[] objs = BusinessDataServiceHelper.load("src_bidopenpackage", selectFields, qfilters.toArray());
		for (DynamicObject obj : objs) {
			if (billObj.getString("pentitykey").equals("src_aptitudeaudit")) {
				obj.set("isaptassess", true);
				obj.set("aptassessdate", TimeServiceHelper.now());
			} else if (billObj.getString("pentitykey").equals("src_aptitudeaudit2")) {
				obj.set("isaptassess2", true);
				obj.set("aptassessdate2", TimeServiceHelper.now());
			}
		}
		SaveServiceHelper.save(objs);
	}

	protected void setScorerDetailValue(DynamicObject billObj, Map<String, Object> scoretaskMap, boolean isEvaluate) {
		// Evaluate bills reach the project through projectf7; other bills use their own id as the
		// project id.
		long projectId = isEvaluate ? SrmCommonUtil.getPkValue(billObj.getDynamicObject("projectf7"))
				: SrmCommonUtil.getPkValue(billObj);

		QFilter qfilters = new QFilter("project", "=", projectId);
		// Scorer rows whose score task has status E are left out.
		qfilters.and("billid.bizstatus", "!=", "E");
		String entityName = "src_scoretask_scorerf7";
		// Aptitude audit one covers base type 4 and audit two base type 7; any other bill covers
		// every base type except those two.
		if (isEvaluate) {
			entityName = "src_evaluatetask_scorerf7";
		} else if (billObj.getString("pentitykey").equals("src_aptitudeaudit")) {
			qfilters.and("billid.indextype.basetype", "=", "4");
		} else if (billObj.getString("pentitykey").equals("src_aptitudeaudit2")) {
			qfilters.and("billid.indextype.basetype", "=", "7");
		} else {
			qfilters.and("billid.indextype.basetype", "!=", "4");
			qfilters.and("billid.indextype.basetype", "!=", "7");
		}

		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
		for (DynamicObject obj : objs) {
			setScorerDetailValue(obj, scoretaskMap);
		}
		SaveServiceHelper.save(objs);
	}

	protected void setScoreTaskStatus(DynamicObject billObj, Map<String, Object> scoretaskMap, boolean isEvaluate) {
		long projectId = isEvaluate ? SrmCommonUtil.getPkValue(billObj.getDynamicObject("projectf7"))
				: SrmCommonUtil.getPkValue(billObj);

		QFilter qfilters = new QFilter("project", "=", projectId);
		String entityName = "src_scoretask";
		if (isEvaluate) {
			entityName = "src_evaluatetask";
		} else if (billObj.getString("pentitykey").equals("src_aptitudeaudit")) {
			qfilters.and("indextype.basetype", "=", "4");
		} else if (billObj.getString("pentitykey").equals("src_aptitudeaudit2")) {
			qfilters.and("indextype.basetype", "=", "7");
		} else {
			qfilters.and("indextype.basetype", "!=", "4");
			qfilters.and("indextype.basetype", "!=", "7");
		}
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
		for (DynamicObject obj : objs) {
			// Every loaded task is marked scored with the current time, even without an entry row,
			// in which case inputscore and sumscore become null.
			obj.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
			obj.set("finishdate", TimeServiceHelper.now());

			// 录入值
			Object valueObj = scoretaskMap.get(obj.getString("id"));
			obj.set("inputscore", valueObj);
			obj.set("sumscore", valueObj);

			// 是否符合资格
			Object isaptitudeObj = scoretaskMap.get(obj.getString("id") + '_' + "isaptitude");

			// A missing flag defaults to "1", so only an explicit other value marks the task
			// invalid; bills of other entity types never store the flag, so their tasks stay
			// valid.
			String isaptitude = PdsCommonUtils.object2String(isaptitudeObj, "1");

			if ("1".equals(isaptitude)) {// 合格
				obj.set("isvalid", true);
			} else {
				obj.set("isvalid", false);
			}
			// 评审结果
			if (isEvaluate) {
				// The grade is stored as the grade id read from the entry row.
				obj.set("grade", scoretaskMap.get(obj.getString("id") + '_' + "grade"));
			}
		}
		SaveServiceHelper.save(objs);
	}

	/**
	 * @param billObj 录入单据
	 * @return 评分任务的录入值集合
	 */
	private Map<String, Object> getScoretaskMap(DynamicObject billObj) {
		// Keys are the score task id for the input score, plus the id followed by _isaptitude or
		// _grade; e.g. task 100 gives keys 100, 100_isaptitude and 100_grade.
		Map<String, Object> scoretaskMap = new HashMap<String, Object>();

		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject row : rows) {
			// Entry rows without a score task have no key and are skipped.
			if (row.getDynamicObject("scoretask") == null) {
				continue;
			}
			String taskId = row.getDynamicObject("scoretask").getString("id");
			scoretaskMap.put(taskId, row.getBigDecimal("inputscore"));
			// The aptitude flag is recorded only for the two aptitude result bills and the
			// evaluate result bill; the grade only for the evaluate result bill.
			if ("src_aptituderesult".equals(billObj.getDataEntityType().getName())
					|| "src_aptituderesult2".equals(billObj.getDataEntityType().getName())) {
				scoretaskMap.put(taskId + '_' + "isaptitude", row.getString("isaptitude"));
			} else if ("src_evaluateresult".equals(billObj.getDataEntityType().getName())) {
				scoretaskMap.put(taskId + '_' + "isaptitude", row.getString("isaptitude"));
				scoretaskMap.put(taskId + '_' + "grade", row.getLong("grade.id"));
			}
		}
		return scoretaskMap;
	}

	private void setScorerDetailValue(DynamicObject obj, Map<String, Object> scoretaskMap) {
		BigDecimal value = BigDecimal.ZERO;
		// The scorer row's billid is its score task, whose id finds the entered value; a missing
		// value counts as zero.
		Object valueObj = scoretaskMap.get(obj.getDynamicObject("billid").getString("id"));
		if (null != valueObj) {
			value = (BigDecimal) valueObj;
		}
		// 指标分值、权重按百分比换算
		BigDecimal indexscore = getPercentValue(obj, "indexscore");
		BigDecimal weight = getPercentValue(obj, "entryid.weight");
		obj.set("value", value);
		// Example: value 80, indexscore 40 and weight 50 give score 80 × 0.4 = 32 and scorerscore
		// 32 × 0.5 = 16.
		obj.set("score", value.multiply(indexscore));
		List<SrcBidassessTecsumScoreValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
				SrcBidassessTecsumScoreValidator.class.getSimpleName(), null);
		// When any score-validator extension is registered, the weight is left out and scorerscore
		// equals score.
		if (validators.size() == 0) {
			obj.set("scorerscore", value.multiply(indexscore).multiply(weight));
		} else {
			obj.set("scorerscore", value.multiply(indexscore));
		}
		obj.set("scorerscored", Boolean.TRUE);
	}

	private BigDecimal getPercentValue(DynamicObject obj, String fieldName) {
		BigDecimal value = obj.getBigDecimal(fieldName);
		// Positive values are percentages divided by 100, which always gives an exact decimal;
		// null, zero or negative values become 1, meaning no scaling.
		if (null != value && value.compareTo(BigDecimal.ZERO) > 0) {
			return value.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
		}
		return BigDecimal.ONE;
	}

	/**
	 * The offline check goes to the validator instance the extension factory returns under the
	 * validator's simple class name.
	 */
	private boolean isOfflineScore(DynamicObject billObj) {
		SrcBidassessTecsumOfflineValidator validator = 
			(SrcBidassessTecsumOfflineValidator) ExtPluginFactory.getInstance()
				.getExtPluginInstanceSingle(SrcBidassessTecsumOfflineValidator.class.getSimpleName(), null);
		return validator.isOfflineScore(billObj);
	}
}
