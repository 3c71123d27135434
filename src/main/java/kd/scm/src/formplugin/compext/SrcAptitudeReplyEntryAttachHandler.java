/*
 * Fills the view's entry entity from src_scoretask_indexf7 entry records whose parent score task
 * is audited and belongs to the current project. It runs only when
 * SrcAptitudeUtils.isSupplierReplyAptitude accepts the project object. Records are grouped by the
 * parent's supplier, package and purchase list, and the aptitudereply_fj attachments of each group
 * are merged without duplicates into one new entry row. getQFilter builds the query and
 * loadAptitudeReplyEntryAttachHandler writes every row in one batch.
 */
package kd.scm.src.formplugin.compext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcAptitudeUtils;

public class SrcAptitudeReplyEntryAttachHandler implements IExtPluginHandler{
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if (SrcAptitudeUtils.isSupplierReplyAptitude(context.getProjectObj())) {
			loadAptitudeReplyEntryAttach(context);
		}
	}

	/**
	 * Only billid and aptitudereply_fj are loaded, sorted by the parent's supplier. The parent's
	 * other fields are reached through billid, and an empty result leaves the model unchanged.
	 */
	private void loadAptitudeReplyEntryAttach(ExtPluginContext context) {
		QFilter qfilter = getQFilter(context);
		
		// 加载结构化信息
		DynamicObject[] rows = (DynamicObject[]) BusinessDataServiceHelper.load("src_scoretask_indexf7", "billid,aptitudereply_fj", qfilter.toArray(), "billid.supplier");
		if(rows ==null || rows.length ==0) {
			return;
		}
		// The key is built from the parent score task, for example supplier 7, package 8 and
		// purchase list 9 give "7_8_9". Entry records of different score tasks with the same three
		// ids therefore share one row.
		Map<String, List<DynamicObject>> supplierMap = Arrays.asList(rows).stream()
                .collect(Collectors.groupingBy(e -> e.getString("billid.supplier.id")+'_'+e.getString("billid.package.id")+'_'+e.getString("billid.purlist.id")));
		AbstractFormDataModel model = (AbstractFormDataModel)context.getView().getModel();
		TableValueSetter ts = new TableValueSetter();
		int i = 0;
		for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
			DynamicObjectCollection attachRows = new DynamicObjectCollection();
			// Duplicates are detected by fbasedataid id across every entry record in the group,
			// and the first occurrence wins.
			Set<Long> basedataidSet = new HashSet<>();
			for (DynamicObject row : entry.getValue()) {
				DynamicObjectCollection fjRows = row.getDynamicObjectCollection("aptitudereply_fj");
				for (DynamicObject fjRow : fjRows) {
					if(basedataidSet.add(fjRow.getLong("fbasedataid.id"))) {
						attachRows.add(fjRow);
					}
				}
			}
			// Header fields come from the parent bill of the group's first entry record rather
			// than from the entry record itself.
			DynamicObject billObj = entry.getValue().get(0).getDynamicObject("billid");
			ts.set("suppliertype", "bd_supplier",i);
			ts.set("supplier", billObj.getLong("supplier.id"),i);
			ts.set("package", billObj.getLong("package.id"),i);
			ts.set("purlist", billObj.getLong("purlist.id"),i);
			ts.set("packfiletype", "5",i);
			ts.set("bidattach", attachRows, i);
			String fileName = AttachmentUtils.getAttachFileName(attachRows);
			ts.set("packfilename", fileName, i);
			ts.set("billdate", billObj.get("auditdate"), i);
			ts.set("supplierip", billObj.get("supplierip"), i);
			i++;
		}
		// The setter holds one index per group, created together here.
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	/**
	 * Every condition goes through billid because the loaded entity is the entry level. The
	 * package condition is added only for a non-empty package id list in the context.
	 */
	private QFilter getQFilter(ExtPluginContext context) {
		long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");
		
		QFilter qfilter = new QFilter("billid.project", "=", projectId);
		qfilter.and("billid.supplier", ">", 0L);
		qfilter.and("billid.cfmstatus", "=", BillStatusEnum.AUDIT.getVal());
		// Excludes entry records without any attachment base data, so groups with an empty
		// attachment list do not arise from this query.
		qfilter.and("aptitudereply_fj.fbasedataid", ">", 0L);
		
		if (null != context.getPackageIds() && context.getPackageIds().size() > 0) {
			qfilter.and("billid.package", "in", context.getPackageIds());
		}
		
		return qfilter;
	}

}
