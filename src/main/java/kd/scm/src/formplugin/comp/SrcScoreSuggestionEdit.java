/*
 * Fills a score-suggestion grid under a parent review form and binds only the attachments uploaded
 * by scorers named in that grid. afterBindData builds a filter from the parent with getQFilter,
 * loads rows with loadEntryData and then filters attachments in setBillAttachment. That last step
 * reads the loaded rows, so the order of these calls matters. The parent form's entity id selects
 * the review round in the filter, the attachment key suffix and the row ordering: first
 * qualification review, second qualification review or any other.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcBidAssessUtils;

public class SrcScoreSuggestionEdit extends AbstractBillPlugIn { 
    
	/**
	 * 加载评分意见分录及附件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		if (null == parentView) {
			return;
		}

		// Parent forms rejected by PdsCommonUtils.isValidBillType get no rows and no attachments.
		if (!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}

		// Rows must be loaded before setBillAttachment runs, because it takes the scorer names
		// from them.
		this.loadEntryData(this.getQFilter(parentView));

		// 设置附件面板
		this.setBillAttachment();

		this.getModel().setDataChanged(false); // 修改为初始时无修改  

		// 隐藏供应商名称
		SrcBidOpenFacade.hideSupplierName(this.getView(), PdsCommonUtils.object2Long(this.getModel().getValue("parentid")));
		SrcBidOpenFacade.setPurlistFieldVisible(this.getView(), "entryentity","purlist",this.getView().getParentView().getModel().getDataEntity());
	} 

	/**
	 * 格式化过滤条件
	 * @param parentView
	 * @return
	 */
    private QFilter getQFilter(IFormView parentView){
		// The base condition keeps suggestions whose bill belongs to the parent's project.
		QFilter qfilters = new QFilter("billid.project", "=",SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity()));
		// Flags pick the review round: the second review needs isaptitude2 "1"; the first needs
		// isaptitude "1" and isaptitude2 "0"; any other parent needs both flags "0".
		if(parentView.getEntityId().equals("src_aptitudeaudit2")) {
			// 第二次资质评审
			qfilters.and("billid.isaptitude2", "=", "1");
		}else if(parentView.getEntityId().equals("src_aptitudeaudit")) {
			// 第一次资质评审
			qfilters.and("billid.isaptitude", "=", "1");
			qfilters.and("billid.isaptitude2", "=", "0");
		}else {
			qfilters.and("billid.isaptitude", "=", "0");
			qfilters.and("billid.isaptitude2", "=", "0");
		}

		DynamicObject billObj = (DynamicObject) parentView.getModel().getDataEntity();
		// A parallel technical open excludes basetype "2" and a parallel business open keeps only
		// "2". Otherwise, on src_bidassess control type "1" or "2" excludes "2", and on
		// src_compare "1" or "3" keeps only "2". For example, src_compare with control type "2"
		// adds no basetype condition.
		if (SrcBidAssessUtils.isParallelOpenTec(billObj)) {
			qfilters.and("billid.indextype.basetype", "!=", "2");
		}else if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) {
			qfilters.and("billid.indextype.basetype", "=", "2");
		}else {
			String controlType = SrcBidAssessUtils.isNeedIndexTypeControl(billObj);
			if ("src_bidassess".equals(billObj.getDataEntityType().getName())) {
				if ("1".equals(controlType) || "2".equals(controlType)) {
					qfilters.and("billid.indextype.basetype", "!=", "2");
				}
			}else if ("src_compare".equals(billObj.getDataEntityType().getName())) {
				if ("1".equals(controlType) || "3".equals(controlType)) {
					qfilters.and("billid.indextype.basetype", "=", "2");
				}
			}
		}
		// 按评分状态追加评分人过滤
		String scorestatus = SrcScoreFacade.getScoreStatus(billObj);
		QFilter scorerFilter = SrcScoreFacade.getScorerFilter(billObj, scorestatus);
		// When getScorerFilter returns null, no scorer condition is added.
		if (null != scorerFilter) {
			qfilters.and(scorerFilter);
		}
		return qfilters;
	}

    /**
     * 加载分录数据
     * @param qfilters
     */
    private void loadEntryData(QFilter qfilters) {
		// 设置分录控件
		Set<String> excFields = new HashSet<>();
		excFields.add("id");
		excFields.add("seq");
		excFields.add("project");
		excFields.add("package");
		excFields.add("supplier");
		excFields.add("basetype");
		excFields.add("minvalue");
		// The ordering key comes from getOrderBy and depends on the parent form.
		String orderBy = PdsOrderByUtils.getOrderByString(this.getOrderBy());
		// 加载分录数据
		TemplateUtil.loadCompEntryData(this.getView(), "src_scoresuggestionf7", qfilters, excFields, "entryentity",
					orderBy, false);
    }
	
	/**
	 * 加载附件数据，过滤掉无关的评分人附件
	 */
	private void setBillAttachment() {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		// With no rows there are no scorers to match, so the panel is left as bound and no
		// attachment query is made.
		if (null == rows || rows.size() == 0) {
			return;
		}
		// Scorer display names are later compared with each attachment's creator value.
		Set<String> scorerSet = rows.stream().map(e -> e.getString(("scorer.name"))).collect(Collectors.toSet());  
		String  billId = this.getBillId();
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("src_scoresuggestion", 
				billId, "attachmentpanel",false);
		if (null == attachments || attachments.size() == 0) {
			return;
		}
		// 上传者范围内的自己上传的附件
		List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
		for (Map<String, Object> attachment : attachments) {
			// The creator is converted to a string with "" as the fallback, and the attachment is
			// kept only if that string equals a scorer name.
			if (scorerSet.contains(PdsCommonUtils.object2String(attachment.get("creator"),"" ) )) {
				newAttachments.add(attachment);
			}
    	} 
		AttachmentPanel attachmentPanel =(AttachmentPanel) this.getView().getControl("attachmentpanel");
		// The panel is rebound with only the matching attachments, which may be an empty list.
		attachmentPanel.bindData(newAttachments);  
	}

	/**
	 * 根据当前评审方案，加载指定的附件
	 * @return
	 */
	private String getBillId() {
		// The key is the pk, "_" and a round suffix: pk 1001 under src_aptitudeaudit gives
		// "1001_4", under src_aptitudeaudit2 "1001_7", and under any other parent "1001_1".
		long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
		String basetype = "1";
		if (this.getView().getParentView().getEntityId().equals("src_aptitudeaudit")) {
			basetype = "4";
		}else if (this.getView().getParentView().getEntityId().equals("src_aptitudeaudit2")) {
			basetype = "7";
		}
		return String.valueOf(billId) + '_' + basetype;
	}
	
	/**
	 * 获得排序字段名
	 * @return
	 */
	private String getOrderBy() {
		// The parent view is assumed non-null; afterBindData returns before reaching here when it
		// is null.
		IFormView parentView = this.getView().getParentView(); 
		if (parentView.getEntityId().equals("src_aptitudeaudit")) {
			//第一次资质评审
			return "orderby008";
		}else if (parentView.getEntityId().equals("src_aptitudeaudit2")) {
			//第二次资质评审
			return "orderby009";
		}else {
			//投标评审
			return "orderby010";
		}
	}
	
}
