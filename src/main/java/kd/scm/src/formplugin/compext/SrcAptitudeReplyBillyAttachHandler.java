/*
 * Builds one entry row per supplier, package and purchase-list combination from audited score-task
 * records of the current project, and only when SrcAptitudeUtils.isSupplierReplyAptitude accepts
 * the project object. The records must carry attachments, and the rows are added to the view's
 * entry entity. getQFilter supplies the query restrictions, and loadAptitudeReplyBillAttach loads,
 * groups, merges attachments and writes all rows in one batch.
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
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcAptitudeUtils;

public class SrcAptitudeReplyBillyAttachHandler implements IExtPluginHandler{
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if (SrcAptitudeUtils.isSupplierReplyAptitude(context.getProjectObj())) {
			loadAptitudeReplyBillAttach(context);
		}
		
	}

	/**
	 * Loads every field DynamicObjectUtil lists for src_scoretask, sorted by supplier, and leaves
	 * the model untouched when nothing matches.
	 */
	private void loadAptitudeReplyBillAttach(ExtPluginContext context) {
		QFilter qfilter = getQFilter(context);
		
		String selectFields = DynamicObjectUtil.getSelectfields("src_scoretask", false);
		
		// 加载结构化信息
		DynamicObject[] rows = (DynamicObject[]) BusinessDataServiceHelper.load("src_scoretask", selectFields, qfilter.toArray(),"supplier");
		if(rows ==null || rows.length ==0) {
			return;
		}
		// The key joins three ids, so supplier 100, package 200 and purchase list 300 give
		// "100_200_300". groupingBy returns a HashMap, so the entry rows need not follow the
		// supplier sort order.
		Map<String, List<DynamicObject>> supplierMap = Arrays.asList(rows).stream()
                .collect(Collectors.groupingBy(e -> e.getString("supplier.id")+'_'+e.getString("package.id")+'_'+e.getString("purlist.id")));
		AbstractFormDataModel model = (AbstractFormDataModel)context.getView().getModel();
		TableValueSetter ts = new TableValueSetter();
		// i is the TableValueSetter row index, counting 0, 1, 2… with one index per group.
		int i = 0;
		for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
			DynamicObjectCollection attachRows = new DynamicObjectCollection();
			// Attachments are de-duplicated across all records in the group by fbasedataid id, and
			// only the first occurrence of each is kept.
			Set<Long> basedataidSet = new HashSet<>();
			for (DynamicObject row : entry.getValue()) {
				DynamicObjectCollection fjRows = row.getDynamicObjectCollection("supaptattach");
				for (DynamicObject fjRow : fjRows) {
					if(basedataidSet.add(fjRow.getLong("fbasedataid.id"))) {
						attachRows.add(fjRow);
					}
				}
			}
			// Every record in a group shares the key fields, so the first one supplies the
			// supplier, package, purchase list, audit date and IP.
			DynamicObject row = entry.getValue().get(0);
			ts.set("suppliertype", "bd_supplier",i);
			ts.set("supplier", row.getLong("supplier.id"),i);
			ts.set("package", row.getLong("package.id"),i);
			ts.set("purlist", row.getLong("purlist.id"),i);
			ts.set("packfiletype", "5",i);
			ts.set("bidattach", attachRows, i);
			String fileName = AttachmentUtils.getAttachFileName(attachRows);
			ts.set("packfilename", fileName, i);
			ts.set("billdate", row.get("auditdate"), i);
			ts.set("supplierip", row.get("supplierip"), i);
			i++;
		}
		// All rows collected in ts are created in a single call, after the loop has filled every
		// index.
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	/**
	 * Restricts to the projectf7 id on the view's data entity, a set supplier, audited cfmstatus
	 * and at least one attachment. Packages are restricted only when the context holds a non-empty
	 * package id list.
	 */
	private QFilter getQFilter(ExtPluginContext context) {
		long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");
		
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("supplier", ">", 0L);
		qfilter.and("cfmstatus", "=", BillStatusEnum.AUDIT.getVal());
		qfilter.and("supaptattach.fbasedataid", ">", 0L);
		
		if (null != context.getPackageIds() && context.getPackageIds().size() > 0) {
			qfilter.and("package", "in", context.getPackageIds());
		}
		
		return qfilter;
	}

}
