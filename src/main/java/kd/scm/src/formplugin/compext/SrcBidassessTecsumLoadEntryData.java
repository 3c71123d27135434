/*
 * Loads scoring rows from src_bidassess_tec into the summary view's entry grid and locks scores
 * that must not be entered. loadEntryData builds a query filter in getBidAssessSumFilter from the
 * project and the parent bill. It copies the matching rows into entryentity in a configured order.
 * setTec_Oth_IndexEnable then disables the score cell on non-commercial rows when the parent is a
 * commercial comparison. Nothing is loaded without a parent view, because the filter reads the
 * parent bill.
 */
package kd.scm.src.formplugin.compext;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;

public class SrcBidassessTecsumLoadEntryData implements IExtendPlugin {

	private static final long serialVersionUID = 1L;

	public void loadEntryData(IFormView view, EventObject evt) {

		IFormView parentView = view.getParentView();
		if (null == parentView) {
			return;
		}

		QFilter qfilters = getBidAssessSumFilter(view);

		// id and seq are passed as the fields to exclude when rows are copied into the grid.
		Set<String> excFields = new HashSet<String>();
		excFields.add("id");
		excFields.add("seq");

		String orderBy = PdsOrderByUtils.getOrderByString("orderby007");
		TemplateUtil.loadCompEntryData(view, "src_bidassess_tec", qfilters, excFields, "entryentity", orderBy, false);

		setTec_Oth_IndexEnable(view);
	}

	/**
	 * 商务比价时，非商务标指标不可录分数
	 */
	protected void setTec_Oth_IndexEnable(IFormView view) {
		String scoreType = view.getModel().getDataEntity().getString("scoretype");
		// Score type "1" leaves every row open; locking further needs opentype "2" and a
		// src_compare parent.
		if (scoreType.equals("1")) {
			return;
		}

		String openType = view.getModel().getDataEntity().getString("projectf7.opentype");
		if (!openType.equals("2")) {
			return;
		}

		if (!view.getParentView().getEntityId().equals("src_compare")) {
			return;
		}
		DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			String baseType = ((DynamicObject) rows.get(i)).getString("scoretask.basetype");
			String baseTypeNumber = ((DynamicObject) rows.get(i)).getString("scoretask.indextype.number");
			// A row stays editable if its base type is "2" or its index type number is SYS002;
			// every other row has inputscore disabled by the same index i.
			if (!baseType.equals("2") && !baseTypeNumber.equals("SYS002")) {
				view.setEnable(Boolean.valueOf(false), i, new String[] { "inputscore" });
			}
		}
	}

	private QFilter getBidAssessSumFilter(IFormView view) {
		QFilter projectFilter = SrcBidAssessUtils.getProjectFilter(view);

		// Keeps only rows whose base type is not "2" and whose index type is not SYS002, dropping
		// both kinds of commercial index rows.
		if (SrcBidAssessUtils.isNeedExcludeBizIndex(view)) {
			QFilter indexFilter = new QFilter("scoretask.basetype", "!=", "2");
			indexFilter.and("scoretask.indextype.number", "!=", "SYS002");
			projectFilter.and(indexFilter);
		}

		DynamicObject billObj = view.getParentView().getModel().getDataEntity();
		long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
		// Flow-config parameter for the parent's source type, defaulting to false; it is passed to
		// every base-type filter below.
		boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(
				ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isOthOpenByBiz", Boolean.FALSE,
				SrmCommonUtil.getPkValue(billObj)));

		// Parallel technical or commercial opening takes precedence over the bill-type branch;
		// Boolean.TRUE asks for the technical side and FALSE for the commercial side.
		if (SrcBidAssessUtils.isParallelOpenTec(billObj)) {// 并行时，技术标查询
			QFilter indexFilter = SrcBidOpenUtils.getBaseTypeFilter("scoretask.basetype", Boolean.TRUE, isOthOpenByBiz);
			projectFilter.and(indexFilter);
		} else if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) {// 并行时，商务标查询
			QFilter indexFilter = SrcBidOpenUtils.getBaseTypeFilter("scoretask.basetype", Boolean.FALSE, isOthOpenByBiz);
			projectFilter.and(indexFilter);
		} else {
			// Otherwise src_bidassess filters for control type "1" or "2" and src_compare for "1"
			// or "3"; any other value or bill type keeps only the project filter.
			String controlType = SrcBidAssessUtils.isNeedIndexTypeControl(billObj);
			if ("src_bidassess".equals(billObj.getDataEntityType().getName())) {// 开启技术标
				if ("1".equals(controlType) || "2".equals(controlType)) {
					QFilter indexFilter = SrcBidOpenUtils.getBaseTypeFilter("scoretask.basetype", Boolean.TRUE,
						isOthOpenByBiz);
					projectFilter.and(indexFilter);
				}
			} else if ("src_compare".equals(billObj.getDataEntityType().getName())) {// 开启商务标
				if ("1".equals(controlType) || "3".equals(controlType)) {
					QFilter indexFilter = SrcBidOpenUtils.getBaseTypeFilter("scoretask.basetype", Boolean.FALSE,
						isOthOpenByBiz);
					projectFilter.and(indexFilter);
				}
			}
		}

		return projectFilter;
	}
}
