/*
 * Restricts the bid-opening summary list to source types other than VIE, ELECTRONIC_AUCTION and
 * DIRECT_PUR. It also handles two toolbar items: one opens the selected bill in src_compare in
 * edit mode on a new main tab, and the other opens the src_question list.
 */
package kd.scm.src.formplugin.list;

import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 开标一览表列表插件
 * 
 */
public class SrcBidopenList extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// The three enum values are resolved to a set, which is matched against the number of the
		// sourcetype reference.
		Set<String> sourcetypeSet = SourceTypeEnums.getValues(new String[]{SourceTypeEnums.VIE.getValue(),SourceTypeEnums.ELECTRONIC_AUCTION.getValue(),SourceTypeEnums.DIRECT_PUR.getValue()});
		qFilters.add(new QFilter("sourcetype.number", "not in", sourcetypeSet));
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		long billId = 0;
		switch (key) {
		case "tblcompare":// 应标比较及结果编辑
			billId = SrmCommonUtil.getBillSelectedId(this.getView(),
					(BillList) this.getView().getControl("billlistap"));
			// An id of 0 means no usable selection, so the click is cancelled and no comparison
			// page opens.
			if (billId == 0) {
				evt.setCancel(true);
				return;
			}
			OpenFormUtils.openBillPage(this.getView(), "src_compare",
					Long.valueOf(billId), BillOperationStatus.EDIT, ShowType.MainNewTabPage,
					null, null);
			break;
		case "answerque":// 答疑管理
			PdsQuestionFacade.openQuestionList(this.getView(), null, "src_question", true);
			break;
		// Any other item key falls through without cancelling, so the platform handles it
		// normally.
		default:
			break;
		}
	}
}
