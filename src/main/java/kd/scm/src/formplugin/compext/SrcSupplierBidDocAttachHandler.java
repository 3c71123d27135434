/*
 * Fills the view's entryentity grid with the bid document rows from src_biddoctplf7 that carry
 * attachments, sorted by the orderby003 ordering. The filter is built in one of two ways. One uses
 * the context's component keys and the isopencontrol flag. The other takes a base filter from
 * SrcSupplierBidDocFilterHandler and narrows it by the parent bill's open mode. Both paths use the
 * context's qfilters slot, which brings the scorer filter in, is cleared to receive the base
 * filter, and gets the scorer filter back at the end.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 控标文件
 *
 */
public class SrcSupplierBidDocAttachHandler implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		loadBidDocAttach(context);
	}

	private void loadBidDocAttach(ExtPluginContext context) {
		// This is read before any branch runs, because getBaseBidDocFilter overwrites and clears
		// the same context slot.
		QFilter scorerFilter = context.getQfilters();
		QFilter bidDocFilter= null;
				
		// With component keys, a row must belong to the project, have a supplier id above zero and
		// have a packfiletype among the keys. An isopencontrol of "1" keeps status C and "0" keeps
		// B. Any other value drops status A and the src_biddoc_src component. A missing filter
		// object adds no status condition.
		if(null!=context.getCompKeys()&&context.getCompKeys().size()>0) {
			bidDocFilter = new QFilter("project", "=", context.getProjectId());
			bidDocFilter.and("supplier",">",0L);
			if(null!=context.getExtFilterObj()) {
				String status = context.getExtFilterObj().getString("isopencontrol");
				if("1".equals(status)) {
					bidDocFilter.and("entrystatus", "=", "C");
				}else if("0".equals(status)) {
					bidDocFilter.and("entrystatus", "=", "B");
				}else {
					bidDocFilter.and("entrystatus","!=","A");
					bidDocFilter.and("compkey","!=","src_biddoc_src");
				}
			}
			bidDocFilter.and("packfiletype","in",context.getCompKeys());
		}else {
			bidDocFilter = getBidDocFilter(context);
		}
		
		// Both paths keep only rows whose bidattach entry points to an attachment id above zero.
		bidDocFilter.and("bidattach.fbasedataid", ">",0l);
		if (null != scorerFilter) {
			bidDocFilter.and(scorerFilter);
		}
		
		String orderBy = PdsOrderByUtils.getOrderByString("orderby003");
		TemplateUtil.loadCompEntryData(context.getView(), "src_biddoctplf7", bidDocFilter,
				context.getExcludedFields(), "entryentity", orderBy, false);
		// The later loaders of the shared context still need the caller's scorer filter.
		context.setQfilters(scorerFilter);
	}

	/**
	 * 获取开评标
	 * 
	 * @param context
	 * @return QFilter
	 */
	private QFilter getBidDocFilter(ExtPluginContext context) {
		QFilter bidDocFilter = getBaseBidDocFilter(context);
		// Aptitude audit forms, and parents whose basetype equals or contains "4", see only
		// aptitude and enrollment documents.
		Object baseTypeObj = PdsCommonUtils.getCustomParamValue(context.getView().getParentView(), "basetype");
		if ("src_aptitudeaudit".equals(context.getEntityId())
				|| PdsCommonUtils.isEqualOrContain(baseTypeObj, "4")) {
			QFilter typeFilter = new QFilter("packfiletype", "=", BidDocTypeEnums.APT_DOC.getValue());
			typeFilter.or("packfiletype", "=", BidDocTypeEnums.ENROLL_DOC.getValue());
			bidDocFilter.and(typeFilter);
		}
		DynamicObject billObj = context.getView().getParentView().getModel().getDataEntity();
		// Under the score assist parent, the bill is reloaded by the project parameter with only
		// the two fields the open-mode checks read. It is src_compare when basetype equals or
		// contains "2", otherwise src_bidassess.
		if ("src_scoreassist".equals(context.getView().getParentView().getEntityId())) {
			String entityName = "src_bidassess";
			if (PdsCommonUtils.isEqualOrContain(baseTypeObj, "2")) {
				entityName = "src_compare";
			}
			long projectId = PdsCommonUtils
					.object2Long(PdsCommonUtils.getCustomParamValue(context.getView(), "project"));
			billObj = BusinessDataServiceHelper.loadSingle(entityName, "opentype,projectf7",
					new QFilter[] { new QFilter("id", "=", projectId) });
		}
		if (SrcBidAssessUtils.isParallelOpenTec(billObj)) { // 技术标并发
			// 去掉商务文件
			bidDocFilter.and("packfiletype", "!=", BidDocTypeEnums.BIZ_DOC.getValue());

		} else {
			if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) { // 商务标并发
				// 只取出商务文件
				bidDocFilter.and("packfiletype", "=", BidDocTypeEnums.BIZ_DOC.getValue());

			} else {
				// With no parallel opening, the index control type decides. For src_bidassess, "1"
				// or "2" drops business files. For src_compare, "1" or "3" keeps only business
				// files.
				String controlType = SrcBidAssessUtils.isNeedIndexTypeControl(billObj);
				if ("src_bidassess".equals(billObj.getDataEntityType().getName())) {
					if ("1".equals(controlType)
							|| "2".equals(controlType)) {
						bidDocFilter.and("packfiletype", "!=", BidDocTypeEnums.BIZ_DOC.getValue());

					}
				} else if ("src_compare".equals(billObj.getDataEntityType().getName())) {
					if ("1".equals(controlType)
							|| "3".equals(controlType)) {
						bidDocFilter.and("packfiletype", "=", BidDocTypeEnums.BIZ_DOC.getValue());

					}
				}
			}
		}

		return bidDocFilter;
	}

	private QFilter getBaseBidDocFilter(ExtPluginContext context) {
		// Because the slot is cleared first, a non-null slot after the call can only come from the
		// filter handler. That filter is taken and the slot is cleared again; otherwise the
		// fallback is the project plus status C.
		context.setQfilters(null);
		ExtPluginFactory.executeExtplugin(SrcSupplierBidDocFilterHandler.class.getSimpleName(),context,true);
		if (null != context.getQfilters()) {
			QFilter qfilter = context.getQfilters();
			context.setQfilters(null);
			return qfilter;
		}
		QFilter bidDocFilter = new QFilter("project", "=", context.getProjectId());
		bidDocFilter.and("entrystatus", "=", "C");
		return bidDocFilter;
	}
}
