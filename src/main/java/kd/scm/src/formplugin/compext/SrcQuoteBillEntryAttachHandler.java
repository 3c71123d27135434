/*
 * Builds one grid row for each group of purchase-list rows that share a bill, supplier, package
 * and purchase list, attaching the union of the group's supplier attachments. Matching rows are
 * loaded from src_purlistf7 for the current project. Bill date, turns and supplier IP are then
 * taken from the tender, quote or negotiation bill with the group's parent id, checked in that
 * order. All rows are written in one batch through a TableValueSetter. Nothing is loaded when the
 * project's open status is blank or one of two excluded statuses.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 供应商选择，报名报价单附件-按分录汇总
 */
public class SrcQuoteBillEntryAttachHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		loadQuoteBillEntryAttach(context);
	}

	/**
	 * 加载报名单和报价单上的附件
	 * 
	 * @param context
	 */
	private void loadQuoteBillEntryAttach(ExtPluginContext context) {
		String openstatus = context.getView().getModel().getDataEntity().getString("projectf7.openstatus");
		if (StringUtils.isBlank(openstatus)) {
			return;
		}
		// 未开标或议价状态，直接退出
		if (openstatus.equals(BidOpenStatusEnums.NOOPEN.getValue())
				|| openstatus.equals(BidOpenStatusEnums.NEGOTIATE.getValue())) {
			return;
		}
		QFilter qfilter = getQFilter(context);
		// Only the listed fields are loaded, including the attachment entry used to gather the
		// files.
		DynamicObject[] purlistRows = BusinessDataServiceHelper.load("src_purlistf7",
				"parentid,suppliertype,supplier,package,purlist,purlistentry_supfj", qfilter.toArray(), "supplier");
		// 没有数据，直接退出
		if (purlistRows == null || purlistRows.length == 0) {
			return;
		}
		// The distinct parent ids drive all three bill queries, since a parent id may belong to
		// any of the three bill types.
		Set<Long> billIds = Arrays.asList(purlistRows).stream().map(e -> e.getLong("parentid"))
				.collect(Collectors.toSet());
		QFilter qfilters = new QFilter("id", "in", billIds);
		// Tender bills have no turns field to read, so the query returns the constant '1'.
		DynamicObjectCollection tenderRows = QueryServiceHelper.query("tnd_tenderbill",
				"id,billdate,'1' turns,supplierip", qfilters.toArray());
		// Keyed by the id as a string, keeping the first row when an id repeats, to match the
		// string parentid used in lookups.
		Map<String, DynamicObject> tenderMap = tenderRows.stream().collect(Collectors.groupingBy(e -> e.getString("id"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		DynamicObjectCollection quoteRows = QueryServiceHelper.query("tnd_quotebill", "id,billdate,turns,supplierip",
				qfilters.toArray());
		Map<String, DynamicObject> quoteMap = quoteRows.stream().collect(Collectors.groupingBy(e -> e.getString("id"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		// Negotiation bills use their audit date as the bill date and an empty supplier IP.
		DynamicObjectCollection negRows = QueryServiceHelper.query("src_negotiatebill", "id,auditdate billdate,turns,'' supplierip",
				qfilters.toArray());
		Map<String, DynamicObject> negMap = negRows.stream().collect(Collectors.groupingBy(e -> e.getString("id"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		// 按单据、供应商、包、采购清单分组
		Map<String, List<DynamicObject>> supplierMap = Arrays.asList(purlistRows).stream()
				.collect(Collectors.groupingBy(e -> e.getString("parentid") + '_' + e.getString("supplier.id") + '_'
						+ e.getString("package.id") + '_' + e.getString("purlist.id")));

		AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
		TableValueSetter ts = new TableValueSetter();
		// Row index within the value setter; each group gets the next index from 0.
		int i = 0;
		for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
			DynamicObjectCollection attachRows = new DynamicObjectCollection();
			Set<Long> basedataidSet = new HashSet<>();
			for (DynamicObject row : entry.getValue()) {
				DynamicObjectCollection fjRows = row.getDynamicObjectCollection("purlistentry_supfj");
				for (DynamicObject fjRow : fjRows) {
					// Attachments are deduplicated by the referenced attachment id across all rows
					// of the group.
					if (basedataidSet.add(fjRow.getLong("fbasedataid.id"))) {
						attachRows.add(fjRow);
					}
				}
			}
			
			ts.set("suppliertype", "bd_supplier", i);
			// All rows in a group share the key fields, so the first row supplies supplier,
			// package, purchase list and parent id.
			ts.set("supplier", entry.getValue().get(0).getLong("supplier.id"), i);
			ts.set("package", entry.getValue().get(0).getLong("package.id"), i);
			ts.set("purlist", entry.getValue().get(0).getLong("purlist.id"), i);
			// Every row here gets the same fixed file type code.
			ts.set("packfiletype", "8", i);
			ts.set("bidattach", attachRows, i);
			String fileName = AttachmentUtils.getAttachFileName(attachRows);
			ts.set("packfilename", fileName, i);
			DynamicObject billObj = tenderMap.get(entry.getValue().get(0).getString("parentid"));
			if (null == billObj && quoteMap.size() > 0) {
				billObj = quoteMap.get(entry.getValue().get(0).getString("parentid"));
			}
			if (null == billObj && negMap.size() > 0) {
				billObj = negMap.get(entry.getValue().get(0).getString("parentid"));
			}
			// When the parent id matches no bill of the three types, the date, turns and IP fields
			// are left unset.
			if (null != billObj) {
				ts.set("billdate", billObj.get("billdate"), i);
				ts.set("turns", billObj.get("turns"), i);
				ts.set("supplierip", billObj.get("supplierip"), i);
			}
			i++;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	/**
	 * Keeps rows of the project with a supplier, a bill type other than "3" and at least one
	 * attachment, then ANDs any filters already stored in the context.
	 */
	private QFilter getQFilter(ExtPluginContext context) {
		long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("supplier", ">", 0L);
		qfilter.and("billtype", "!=", "3");
		qfilter.and("purlistentry_supfj.fbasedataid", ">", 0L);
		if (null != context.getQfilters()) {
			qfilter.and(context.getQfilters());
		}
		return qfilter;
	}
}
