/*
 * Fills the view's "entryentity" grid with one row per audited bill of the current project that
 * has attachments, doing so for tender bills and then quote bills, each tagged with its own file
 * type code. Each pass loads the bills, fetches their attachment-panel entries keyed by bill id,
 * and resolves every entry's uid to a bd_attachment record. Missing records are created, and
 * mismatched creators and create times are corrected, before the rows use them. Those writes are
 * saved in a separate transaction and then reloaded. Grid writes happen between beginInit and
 * endInit, followed by a view refresh.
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 供应商选择 报名单附件汇总
 */
public class SrcQuoteBillAttachHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only to record a failed save of the corrected attachment records.
	 */
	private static Log log = LogFactory.getLog(SrcQuoteBillAttachHandler.class);

	/**
	 * Both passes append to the same grid, so tender bill rows come before quote bill rows;
	 * existing grid entries are not cleared here.
	 */
	@Override
	public void process(ExtPluginContext context) {
		// 加载报名单上的附件
		loadQuoteBillAttach(context, "tnd_tenderbill", "3");
		// 加载报价单上的附件
		loadQuoteBillAttach(context, "tnd_quotebill", "8");
	}

	/**
	 * Exits without touching the grid when the project's open status is blank or is one of the two
	 * excluded statuses.
	 */
	private void loadQuoteBillAttach(ExtPluginContext context, String entityName, String fileType) {
		// The open status is read through the project reference on the header, not from a field of
		// this form.
		String openstatus = context.getView().getModel().getDataEntity().getString("projectf7.openstatus");
		if (StringUtils.isBlank(openstatus)) {
			return;
		}
		// 未开标或议价状态，直接退出
		if (openstatus.equals(BidOpenStatusEnums.NOOPEN.getValue())
				|| openstatus.equals(BidOpenStatusEnums.NEGOTIATE.getValue())) {
			return;
		}
		long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");
		QFilter qfilter = new QFilter("project", "=", projectId);
		// Only audited bills of the project contribute rows.
		qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		
		String selectFields = "project,suppliertype,supplier,billdate,billno,turns,supplierip";
		// Sorted by supplier and then bill date, which becomes the order of the added grid rows.
		DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray(), "supplier,billdate");
		// 没有数据，直接退出
		if (rows == null || rows.length == 0) {
			return;
		}
		DynamicObjectCollection docRows = context.getView().getModel().getEntryEntity("entryentity");
		// The returned map is keyed by the bill id as a string, which is why the lookup below uses
		// String.valueOf.
		Map<String, List<Map<String, Object>>> attachmentsMap = getBillAttachMap(entityName, rows);
		// Resolved once for all bills, so bd_attachment is queried and updated in a single batch
		// rather than per bill.
		Map<String, DynamicObject> attachObjMap = getAttachMap(attachmentsMap);

		// Grid changes are made in init mode and shown by the updateView call after endInit.
		context.getView().getModel().beginInit();
		for (DynamicObject row : rows) {
			long billId = row.getLong("id");
			List<Map<String, Object>> attachments = attachmentsMap.get(String.valueOf(billId));
			// A bill without attachments produces no grid row.
			if (null == attachments || attachments.size() == 0) {
				continue;
			}
			DynamicObject docRow = docRows.addNew();
			docRow.set("suppliertype", "bd_supplier");
			docRow.set("supplier", row.get("supplier"));
			// Package is cleared because these rows summarise a whole bill rather than a package.
			docRow.set("package", null);
			docRow.set("packfiletype", fileType);
			docRow.set("billdate", row.get("billdate"));
			// Passes "1" to object2String as the fallback value for turns.
			docRow.set("turns", PdsCommonUtils.object2String(row.get("turns"), "1"));
			docRow.set("supplierip", row.get("supplierip"));

			DynamicObjectCollection attachRows = docRow.getDynamicObjectCollection("bidattach");
			// Deduplicates by record id: if two panel entries resolve to the same bd_attachment
			// id, for example 501, only one attachment row is added.
			Set<Long> basedataidSet = new HashSet<>(attachments.size());
			for (Map<String, Object> attachment : attachments) {
				DynamicObject attObj = attachObjMap.get((String) attachment.get("uid"));
				// Entries whose uid did not resolve to a bd_attachment record are skipped.
				if (null == attObj) {
					continue;
				}
				if (basedataidSet.add(attObj.getLong("id"))) {
					DynamicObject attachRow = attachRows.addNew();
					attachRow.set("fbasedataid", attObj);
				}
			}
			docRow.set("bidattach", attachRows);
			
			// The localized label wraps the file names built from the attachment rows just added.
			String fileName = String.format(
					ResManager.loadKDString("单据附件：%1$s", "SrcQuoteBillAttachHandler_2", "scm-src-formplugin", new Object[0]),
					AttachmentUtils.getAttachFileName(attachRows));
			docRow.set("packfilename", fileName);
		}
		context.getView().getModel().endInit();
		context.getView().updateView("entryentity");
	}
	
	/**
	 * 获取单据及供应商关联的附件集合
	 * 
	 * @param entityName
	 * @param rows
	 * @return
	 */
	private Map<String, List<Map<String, Object>>> getBillAttachMap(String entityName, DynamicObject[] rows) {
		// Ids are collected as objects because the attachment service takes an Object array.
		List<Object> billIdList = new ArrayList<>(rows.length);
		for (DynamicObject row : rows) {
			billIdList.add(row.getLong("id"));
		}
		// One call fetches the "attachmentpanel" entries of all bills, keyed by bill id.
		Map<String, List<Map<String, Object>>> attachmentsMap = AttachmentServiceHelper.getAttachments(entityName,
				billIdList.toArray(new Object[0]), "attachmentpanel", false);
		return attachmentsMap;
	}
	
	/**
	 * 获取所有关联的附件数据
	 * 
	 * @param attachmentsMap
	 * @return
	 */
	private Map<String, DynamicObject> getAttachMap(Map<String, List<Map<String, Object>>> attachmentsMap) {
		// Returns an empty map when there are no attachments, so callers get no matches rather
		// than null.
		Map<String, DynamicObject> attachObjMap = new HashMap<>();
		if (null == attachmentsMap || attachmentsMap.size() == 0) {
			return attachObjMap;
		}
		
		Set<String> uidSet = new HashSet<>();
		// If the same uid appears under several bills, the last entry seen is kept.
		Map<String, Map<String, Object>> uidAttachMap = new HashMap<>();
		for (Map.Entry<String, List<Map<String, Object>>> attachmentEntry : attachmentsMap.entrySet()) {
			for (Map<String, Object> attachment : attachmentEntry.getValue()) {
				String uid = (String) attachment.get("uid");
				uidSet.add(uid);
				uidAttachMap.put(uid, attachment);
			}
		}

		// 如果attachment中没有创建人，取bos_attachment表的创建人
		addCreateId(uidAttachMap);
		
		QFilter[] filters = { new QFilter("uid", "in", uidSet) };
		String selectFields = DynamicObjectUtil.getSelectfields("bd_attachment",false);
		DynamicObject[] attCols = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);

		// Indexes the existing records by uid so each panel entry can be matched with one lookup.
		Map<String, DynamicObject> bdAttachMap = new HashMap<>(attCols.length);
		for (DynamicObject attchObj : attCols) {
			bdAttachMap.put(attchObj.getString("uid"), attchObj);
		}

		List<Map<String, Object>> newAttchMapList = new ArrayList<>();
		List<DynamicObject> needUpdateObj = new ArrayList<>();
		Set<String> updateUidSet = new HashSet<>();
		// Each uid ends up in one of three groups: created (absent from bd_attachment), corrected
		// (creator differs), or used as loaded; only the first two go into updateUidSet for
		// reloading.
		for (Map.Entry<String, Map<String, Object>> uidAttachMapEntry : uidAttachMap.entrySet()) {
			String uid = uidAttachMapEntry.getKey();
			DynamicObject bdAttach = bdAttachMap.get(uid);
			// 如果bd_attachment中没有该uid，构造附件存储数据对象，并添加到list中，稍后用saveAttachments方法进行保存
			if (null == bdAttach) {
				updateUidSet.add(uid);
				Map<String, Object> attachment = uidAttachMapEntry.getValue();
				// The entry's URL is reset before it is saved as a new attachment record.
				AttachmentUtils.resetAttachUrl(attachment);
				newAttchMapList.add(attachment);
			} else {
				// 如果附件的创建人与bd_attachment中的创建人不一致，则更新创建人及创建日期
				Map<String, Object> attachMap = uidAttachMapEntry.getValue();
				Long creatorId = bdAttach.getLong("creator.id");
				Object createUserId = attachMap.get("createUserId");
				// For example, createUserId 100L against stored creator 200 is updated to 100; a
				// non-null createUserId that is not a Long matches neither this branch nor the
				// next, so the record is used unchanged.
				if (null != createUserId && (createUserId instanceof Long) && ((Long) createUserId).compareTo(creatorId) != 0) {
					updateUidSet.add(uid);
					bdAttach.set("creator", createUserId);
					bdAttach.set("createtime", attachMap.get("createdate"));
					needUpdateObj.add(bdAttach);
				} else if (null == createUserId && creatorId != 0) {
					updateUidSet.add(uid);
					bdAttach.set("creator", 0L);
					bdAttach.set("createtime", attachMap.get("createdate"));
					needUpdateObj.add(bdAttach);
				} else {
					attachObjMap.put(uid, bdAttach);
				}
			}
		}
		if (newAttchMapList.size() > 0) {
			// Newly saved records are matched back to their panel entries by uid to copy the
			// creator and create time.
			List<DynamicObject> attObjs = AttachmentFieldServiceHelper.saveAttachments("", "", newAttchMapList);
			
			for (DynamicObject attObj : attObjs) {
				String uid = attObj.getString("uid");
				Map<String, Object> attachMap = uidAttachMap.get(uid);
				if (null == attachMap) {
					continue;
				}
                Object createUserId = attachMap.get("createUserId");
                // Only a Long creator id is copied; anything else stores 0.
                if (null != createUserId && (createUserId instanceof Long)) {
                	attObj.set("creator", createUserId);
                } else {
                	attObj.set("creator", 0L);
                }
                attObj.set("createtime", attachMap.get("createdate"));
                needUpdateObj.add(attObj);
            }
		}

		if (needUpdateObj.size() > 0) {
			// requiresNew commits this save separately from any surrounding transaction; a failure
			// is logged and rolled back without throwing, so loading continues.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(needUpdateObj.toArray(new DynamicObject[0]));
				} catch (Exception e) {
					log.error("###SrcQuoteBillAttachHandler needUpdateObj" + e.getMessage());
					tx.markRollback();
				}
			}

			// Reloads every created or corrected uid regardless of the save outcome, so after a
			// failed save only uids that already have a bd_attachment record are resolved.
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
	 * 如果附件数据中没有创建人ID，通过bos_attachment取一次创建人
	 * 
	 * @param attachmentsMap
	 */
    private void addCreateId(Map<String, Map<String, Object>> attachmentsMap) {
    	// Entries are modified in place, so the caller's map sees the added creators.
    	if (null == attachmentsMap) {
    		return;
    	}
    	// The lookup runs only when at least one entry lacks a creator; the scan stops at the
    	// first one found.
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
    	
    	// Uids are matched against FNUMBER in bos_attachment, including uids that already have a
    	// creator.
    	QFilter filter = new QFilter("FNUMBER", "in", attachmentsMap.keySet());
    	DynamicObjectCollection cols = QueryServiceHelper.query("bos_attachment", "id,FNUMBER,FCREATEMEN", filter.toArray());
    	for (DynamicObject col : cols) {
    		String number = col.getString("FNUMBER");
    		Map<String, Object> attachMap = attachmentsMap.get(number);
    		// A creator already present in the entry is never overwritten.
    		if (null == attachMap || null != attachMap.get("createUserId")) {
    			continue;
    		}
    		Long createMenId = col.getLong("FCREATEMEN");
    		attachMap.put("createUserId", createMenId);
    	}
    }
}
