/*
 * Adds one entryentity row per audited tnd_bidchange bill of the view's project, carrying that
 * bill's attachment-panel files. Nothing is added when the project's open status is blank,
 * not-opened or negotiation. getBillAttachMap reads each bill's panel attachments. getAttachMap
 * then makes sure each uid has a bd_attachment record whose creator and create time match the
 * panel data, creating or updating records as needed. Before that comparison, addCreateId fills
 * missing creators from bos_attachment. The rows are built from the resolved records and the grid
 * is refreshed.
 */
package kd.scm.src.formplugin.compext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 招标澄清
 * 
 *
 */
public class SrcTndBidChangeAttachHandler implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		loadBidChangeAttach(context);
	}

	private void loadBidChangeAttach(ExtPluginContext context) {
		String openstatus = context.getView().getModel().getDataEntity().getString("projectf7.openstatus");
		// Blank, not-opened and negotiation statuses add no rows.
		if (StringUtils.isBlank(openstatus)) {
			return;
		}
		if (openstatus.equals(BidOpenStatusEnums.NOOPEN.getValue())
				|| openstatus.equals(BidOpenStatusEnums.NEGOTIATE.getValue())) {
			return;
		}
		long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");
		QFilter qfilter = new QFilter("project", "=", projectId);
		// Only audited change bills count, and ordering by supplier and then bill date sets the
		// order of the added rows.
		qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		String selectFields = "project,suppliertype,supplier,billdate,billno";
		DynamicObject[] rows = BusinessDataServiceHelper.load("tnd_bidchange", selectFields, qfilter.toArray(),
				"supplier,billdate");
		if (rows == null || rows.length == 0) {
			return;
		}
		DynamicObjectCollection docRows = context.getView().getModel().getEntryEntity("entryentity");
		// 单据关联的附件
		Map<String, List<Map<String, Object>>> attachmentsMap = getBillAttachMap(rows);
		// 将附件同步到单据附件
		Map<String, DynamicObject> attachObjMap = getAttachMap(attachmentsMap);
		// Rows are written between beginInit and endInit, and updateView then redraws the grid
		// once.
		context.getView().getModel().beginInit();
		for (DynamicObject row : rows) {
			long billId = row.getLong("id");
			// Attachments are keyed by the bill id as text, and a bill with none produces no row.
			List<Map<String, Object>> attachments = attachmentsMap.get(String.valueOf(billId));
			if (null == attachments || attachments.size() == 0) {
				continue;
			}
			// Each bill becomes one row of packfiletype "9" for its supplier, with no package and
			// showing the bill date.
			DynamicObject docRow = docRows.addNew();

			docRow.set("suppliertype", "bd_supplier");
			docRow.set("supplier", row.get("supplier"));
			docRow.set("package", null);
			docRow.set("packfiletype", "9");
			docRow.set("billdate", row.get("billdate"));

			DynamicObjectCollection attachRows = docRow.getDynamicObjectCollection("bidattach");
			Set<Long> basedataidSet = new HashSet<>(attachments.size());
			for (Map<String, Object> attachment : attachments) {
				// Uids that getAttachMap could not resolve are skipped. The id set stops two uids
				// that resolve to the same attachment record from adding it twice to one row.
				DynamicObject attObj = attachObjMap.get((String) attachment.get("uid"));
				if (null == attObj) {
					continue;
				}
				if (!basedataidSet.add(attObj.getLong("id"))) {
					continue;
				}
				DynamicObject attachRow = attachRows.addNew();
				attachRow.set("fbasedataid", attObj);
			}
			docRow.set("bidattach", attachRows);
			// The display name is the localized bill-attachment label followed by the file names
			// gathered from the row's attachments.
			String fileName = String.format(
					ResManager.loadKDString("单据附件:%1$s", "SrcTndBidChangeAttachHandler_0", "scm-src-formplugin", new Object[0]),
					AttachmentUtils.getAttachFileName(attachRows));
			docRow.set("packfilename", fileName);
		}
		context.getView().getModel().endInit();
		context.getView().updateView("entryentity");
	}

	/**
	 * 获取单据关联的附件
	 * 
	 * @param rows
	 * @return Map<String,List<Map<String,Object>>>
	 */
	private Map<String, List<Map<String, Object>>> getBillAttachMap(DynamicObject[] rows) {
		// The caller looks up the result by each bill id as text.
		List<Object> billIdList = new ArrayList<>(rows.length);
		for (DynamicObject row : rows) {
			billIdList.add(row.getLong("id"));
		}
		Map<String, List<Map<String, Object>>> attachmentsMap = AttachmentServiceHelper.getAttachments(
				"tnd_bidchange", billIdList.toArray(new Object[0]), "attachmentpanel", false);
		return attachmentsMap;
	}

	/**
	 * obj：单据附件的数据结构，并不是单据附件的数据来源源
	 * 
	 * @param attachmentsMap
	 * @return Map<String,DynamicObject> /* uid,obj
	 */
	private Map<String, DynamicObject> getAttachMap(Map<String, List<Map<String, Object>>> attachmentsMap) {
		Map<String, DynamicObject> attachObjMap = new HashMap<>();
		if (null == attachmentsMap || attachmentsMap.size() == 0) {
			return attachObjMap;
		}
		// Attachments are flattened by uid, and a uid listed under several bills keeps the last
		// map seen.
		Set<String> uidSet = new HashSet<>();
		Map<String, Map<String, Object>> uidAttachMap = new HashMap<>();
		for (Map.Entry<String, List<Map<String, Object>>> attachmentEntry : attachmentsMap.entrySet()) {
			for (Map<String, Object> attachment : attachmentEntry.getValue()) {
				String uid = (String) attachment.get("uid");
				uidSet.add(uid);
				uidAttachMap.put(uid, attachment);
			}
		}
		// Missing creators are filled before the comparison below, so a panel entry without
		// createUserId is compared using the creator stored in bos_attachment.
		addCreateId(uidAttachMap);
		// 附件面板中的附件
		QFilter attachFilter = new QFilter("fnumber", "in", uidSet);
		// Panel records are found by an fnumber equal to the uid. Their FFileId becomes the url
		// when a bd_attachment record has to be created.
		DynamicObjectCollection cols = QueryServiceHelper.query("bos_attachment", "fnumber,FInterID,FFileId,FAttachmentName",
				attachFilter.toArray());
		Map<String, DynamicObject> panelAttachMap = DynamicObjectUtil.colsToMap(cols, "fnumber");
		// 单据附件
		QFilter[] filters = new QFilter[] { new QFilter("uid", "in", uidSet) };
		String selectFields = DynamicObjectUtil.getSelectfields("bd_attachment",false);
		DynamicObject[] attCols = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);
		Map<String, DynamicObject> bdAttachMap = new HashMap<>(attCols.length);
		for (DynamicObject attchObj : attCols) {
			bdAttachMap.put(attchObj.getString("uid"), attchObj);
		}
		List<Map<String, Object>> newAttchMapList = new ArrayList<>(); // 保存附件
		List<DynamicObject> needUpdateObj = new ArrayList<>(); // 需要更新的附件obj
		Set<String> updateUidSet = new HashSet<>();
		// Each uid lands in one of three cases. With no bd_attachment record, it is queued for
		// creation if a panel record exists and dropped otherwise. With a creator mismatch, its
		// creator and createtime are rewritten. Otherwise the stored record is returned as it is.
		for (Map.Entry<String, Map<String, Object>> uidAttachMapEntry : uidAttachMap.entrySet()) {
			String uid = uidAttachMapEntry.getKey();
			DynamicObject bdAttach = bdAttachMap.get(uid);
			if (null == bdAttach) { // 单据附件中没有
				updateUidSet.add(uid);
				Map<String, Object> attachMap = uidAttachMapEntry.getValue();
				DynamicObject attachObj = panelAttachMap.get(uid);
				if (null == attachObj) {
					continue;
				}
				attachMap.put("url", attachObj.getString("FFileId"));
				newAttchMapList.add(attachMap);
				continue;
			}
			// 判断新的创建人与老的不一致时，则更新
			Map<String, Object> attachMap = uidAttachMapEntry.getValue();
			Long creatorId = bdAttach.getLong("creator.id");
			Object createUserId = attachMap.get("createUserId");
			// Example: a createUserId of 100L against a stored creator of 200 triggers an update,
			// and a null createUserId against 200 resets the creator to 0. A non-null value that
			// is not a Long falls to the last branch and changes nothing.
			if ((null != createUserId) && (createUserId instanceof Long)
					&& (((Long) createUserId).compareTo(creatorId) != 0)) {
				updateUidSet.add(uid);
				bdAttach.set("creator", createUserId);
				bdAttach.set("createtime", attachMap.get("createdate"));
				needUpdateObj.add(bdAttach);
			} else if ((null == createUserId) && (creatorId != 0L)) {
				updateUidSet.add(uid);
				bdAttach.set("creator", 0L);
				bdAttach.set("createtime", attachMap.get("createdate"));
				needUpdateObj.add(bdAttach);
			} else {
				attachObjMap.put(uid, bdAttach);
			}
		}
		if (newAttchMapList.size() > 0) { // 保存附件
			// Newly created records take creator and createtime from the panel data and join the
			// update list, so they are saved a second time below.
			List<DynamicObject> attObjs = AttachmentFieldServiceHelper.saveAttachments("", "", newAttchMapList);
			for (DynamicObject attObj : attObjs) {
				String uid = attObj.getString("uid");
				Map<String, Object> attachMap = uidAttachMap.get(uid);
				if (null == attachMap) {
					continue;
				}
				Object createUserId = attachMap.get("createUserId");
				if ((null != createUserId) && (createUserId instanceof Long)) {
					attObj.set("creator", createUserId);
				} else {
					attObj.set("creator", 0L);
				}
				attObj.set("createtime", attachMap.get("createdate"));
				needUpdateObj.add(attObj);
			}
		}
		// After saving, every touched uid is reloaded so the result holds the stored records. Uids
		// whose panel record was missing stay absent, because nothing was saved for them.
		if (needUpdateObj.size() > 0) { // 保存更新的附件并加到返回结果集合里面
			SaveServiceHelper.save(needUpdateObj.toArray(new DynamicObject[0]));
			filters = new QFilter[] { new QFilter("uid", "in", updateUidSet) };
			DynamicObject[] updateAttCols = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);
			for (DynamicObject updateAttObj : updateAttCols) {
				String uid = updateAttObj.getString("uid");
				attachObjMap.put(uid, updateAttObj);
			}
		}
		return attachObjMap;
	}

	/**
	 * 添加创建人ID
	 * 
	 * void
	 */
	private void addCreateId(Map<String, Map<String, Object>> attachmentsMap) {
		if (null == attachmentsMap) {
			return;
		}
		// The bos_attachment lookup runs only when at least one entry lacks createUserId. It fills
		// only those entries, matching FNUMBER to the uid key.
		boolean missingCreator = false;
		for (Map.Entry<String, Map<String, Object>> uidAttachMapEntry : attachmentsMap.entrySet()) {
			Map<String, Object> attachMap = uidAttachMapEntry.getValue();
			Object createUserId = attachMap.get("createUserId");
			if (null == createUserId) {
				missingCreator = true;
				break;
			}
		}
		if (!missingCreator) {
			return;
		}
		// 附件中有缺少创建人的，按附件编码从附件表取创建人
		QFilter filter = new QFilter("FNUMBER", "in", attachmentsMap.keySet());
		DynamicObjectCollection cols = QueryServiceHelper.query("bos_attachment", "id,FNUMBER,FCREATEMEN", filter.toArray());
		for (DynamicObject col : cols) {
			String number = col.getString("FNUMBER");
			Map<String, Object> attachMap = attachmentsMap.get(number);
			if (null == attachMap || null != attachMap.get("createUserId")) {
				continue;
			}
			Long createMenId = col.getLong("FCREATEMEN");
			attachMap.put("createUserId", createMenId);
		}
	}
}
