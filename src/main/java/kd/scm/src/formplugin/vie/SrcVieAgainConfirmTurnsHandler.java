/*
 * Applies a confirmed re-bid from the again-bid bill to the project's compete bill
 * (src_competebill) and keeps its per-round rows in entryentityturns in step. process loads the
 * compete bill by project id and seeds a first round row when none exists. It then rewrites the
 * header's timing and rule fields from the bill. For any round other than "1" it finds or adds the
 * current round row and fills it, then saves once at the end. Rule fields are copied through
 * updateOtherVieRules, which copies only the property names both objects share once round-specific
 * fields are dropped.
 */
package kd.scm.src.formplugin.vie;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 重新下发多轮竞价，需要做一些特殊处理
 */
public class SrcVieAgainConfirmTurnsHandler implements ISrcVieAgainConfirmHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(DynamicObject billObj) {
		// An entryid of 0 means no existing round row is targeted, so a new row is appended
		// further down; any other value is matched against round row primary keys.
		long entryId = PdsCommonUtils.object2Long(billObj.get("entryid"));
        long srcbillId = PdsCommonUtils.object2Long(billObj.get("srcbillid"));
        long srcentryId = PdsCommonUtils.object2Long(billObj.get("srcentryid"));
		long projectId = billObj.getLong("project.id");
		DynamicObject competeBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
		DynamicObjectCollection turnsObjs = competeBillObj.getDynamicObjectCollection("entryentityturns");
		// A first round row is seeded only while the collection is empty, so a repeated confirm
		// adds no duplicate seed. For vieturns "1" the row is copied from the bill itself. For "2"
		// it records the compete bill's opening date and bid time before updateCompeteBill
		// overwrites them, so this must run first.
		if (("1").equals(billObj.getString("vieturns")) && entryId == 0L && turnsObjs.size() == 0) {
			this.createFirstTurnsByFirst(turnsObjs, billObj, srcbillId, srcentryId);
		} else if (("2").equals(billObj.getString("vieturns")) && entryId == 0L && turnsObjs.size() == 0) {
			this.createFirstTurnsBySecond(turnsObjs, competeBillObj, srcbillId, srcentryId);
		}
		// 更新竞价主表
		this.updateCompeteBill(competeBillObj, billObj);
		// Round "1" gets no further row work. For later rounds the row may come back null when
		// entryid matches no row, and updateCurrentTurns then returns without changes.
		if (!("1").equals(billObj.getString("vieturns"))){
		
			// 获取当前轮次的竞价单
			DynamicObject turnsObj = getOrCreateTurnsObj(billObj, turnsObjs, entryId, srcbillId, srcentryId);
			
			// 更新轮次竞价单
			this.updateCurrentTurns(turnsObj, billObj, competeBillObj);
		}

		// 保存竞价单
		PdsCommonUtils.saveDynamicObjects(competeBillObj);
	}

	/**
	 * 更新竞价主表
	 * 
	 * @param competeBillObj
	 * @param billObj
	 */
	private void updateCompeteBill(DynamicObject competeBillObj, DynamicObject billObj) {
		// The empty prefix copies shared rule fields straight onto header fields. Both opening and
		// planned opening date take the round's opening date. Pause, remaining time, extension and
		// last-quote fields are cleared and addtimecount is reset to 0, so nothing from the
		// previous round carries over.
		this.updateOtherVieRules(billObj, competeBillObj, "");
		competeBillObj.set("opendate", billObj.getDate("turnsopendate"));
		competeBillObj.set("planopendate", billObj.getDate("turnsopendate"));
		competeBillObj.set("bidtime", billObj.getInt("turnsbidtime"));
		competeBillObj.set("bidstatus", billObj.getString("turnsbidstatus"));
		competeBillObj.set("pausetime", null);
		competeBillObj.set("bidrestoftime", null);
		competeBillObj.set("pauseamt", null);
		competeBillObj.set("pausestarttime", null);
		competeBillObj.set("addtimecount", 0);
		competeBillObj.set("addtime", null);
		competeBillObj.set("lastquotedate", null);
	}

	/**
	 * 创建第一轮竞价
	 * 以单轮开始的供应商竞价创建第一轮竞价数据
	 * @param turnsObjs
	 * @param billObj
	 * @param srcbillId
	 * @param srcentryId
	 */
	private void createFirstTurnsByFirst(DynamicObjectCollection turnsObjs, DynamicObject billObj, long srcbillId, long srcentryId) {
		DynamicObject firstTurnsObj = turnsObjs.addNew();
		PdsCommonUtils.setPrimaryKey(firstTurnsObj);
		List<String> properties = DynamicObjectUtil.getEntryentityProperties(billObj.getDataEntityType());
		// Copies the bill's entry entity properties into the new row, then sets seq to 1 and the
		// round fields field by field.
		PdsCommonUtils.copyDynamicObjectValue(billObj, firstTurnsObj, properties, Collections.emptySet(), -1, "", "turns", "", "");
		firstTurnsObj.set("seq", 1);
		firstTurnsObj.set("turns", billObj.get("turns"));
		firstTurnsObj.set("vieturns", billObj.get("vieturns"));
		firstTurnsObj.set("turnsopendate", billObj.get("turnsopendate"));
		firstTurnsObj.set("turnsbidtime", billObj.get("turnsbidtime"));
		firstTurnsObj.set("turnsbidstatus", billObj.get("turnsbidstatus"));
		firstTurnsObj.set("srcbillid", srcbillId);
		firstTurnsObj.set("srcentryid", srcentryId);
	}
	
	/**
	 * 创建第一轮竞价
	 * 以多轮开始的供应商竞价创建第一轮竞价数据
	 * @param turnsObjs
	 * @param competeBillObj
	 * @param srcbillId
	 * @param srcentryId
	 */
	private void createFirstTurnsBySecond(DynamicObjectCollection turnsObjs, DynamicObject competeBillObj, long srcbillId, long srcentryId) {
		DynamicObject firstTurnsObj = turnsObjs.addNew();
		PdsCommonUtils.setPrimaryKey(firstTurnsObj);
		// Builds round 1 from the compete bill header. Shared rule fields are copied with prefix
		// "turns", opening date, bid time and end date come from the header, and the status is
		// fixed to CONFIRMED.
		this.updateOtherVieRules(competeBillObj, firstTurnsObj, "turns");
		firstTurnsObj.set("seq", 1);
		firstTurnsObj.set("turns", "1");
		firstTurnsObj.set("vieturns", "1");
		firstTurnsObj.set("turnsopendate", competeBillObj.getDate("opendate"));
		firstTurnsObj.set("turnsbidtime", competeBillObj.getInt("bidtime"));
		firstTurnsObj.set("turnsenddate", competeBillObj.getDate("enddate"));
		firstTurnsObj.set("turnsbidstatus", SrcVieStatusEnums.CONFIRMED.getValue());
		firstTurnsObj.set("srcbillid", srcbillId);
		firstTurnsObj.set("srcentryid", srcentryId);
	}

	/**
	 * 开启当前轮次时，需要更新上一轮次的竞价状态
	 * 
	 * @param turnsObjs
	 * @param billObj
	 */
	private void updatePreviousTurns(DynamicObjectCollection turnsObjs, DynamicObject billObj) {
		// vieturns is read as an int, so the comparison is numeric. With current round 3, rows for
		// rounds 1 and 2 that are not CONFIRMED become CONFIRMED; rows for round 3 or later stay
		// untouched.
		int currentTurn = billObj.getInt("vieturns");
		List<DynamicObject> rows = turnsObjs.stream().filter(e -> (e.getInt("vieturns") < currentTurn
				&& !e.getString("turnsbidstatus").equals(SrcVieStatusEnums.CONFIRMED.getValue())))
				.collect(Collectors.toList());
		if (rows.size() > 0) {
			for (DynamicObject row : rows) {
				row.set("turnsbidstatus", SrcVieStatusEnums.CONFIRMED.getValue());
			}
		}
	}

	/**
	 * 更新当前竞价轮次的数据
	 * 
	 * @param turnsObj
	 * @param billObj
	 * @param competeBillObj
	 */
	private void updateCurrentTurns(DynamicObject turnsObj, DynamicObject billObj, DynamicObject competeBillObj) {
		if (null == turnsObj) {
			return;
		}
		this.updateOtherVieRules(competeBillObj, turnsObj, "turns");
		turnsObj.set("vieturns", billObj.getString("vieturns"));
		turnsObj.set("turnsopendate", billObj.getDate("turnsopendate"));
		turnsObj.set("turnsbidtime", billObj.getInt("turnsbidtime"));
		turnsObj.set("turnsbidstatus", billObj.getString("turnsbidstatus"));
		// The round number comes from the project's latest negotiation round via PdsVieHelper, not
		// from the bill.
		turnsObj.set("turns", PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(billObj.getLong("project.id"))));
	}

	/**
	 * 获取更新当前轮次数据对象，或者新增轮次数据对象
	 * 
	 * @param billObj
	 * @param turnsObjs
	 * @param entryId
	 * @param srcbillId
	 * @param srcentryId
	 * @return
	 */
	private DynamicObject getOrCreateTurnsObj(DynamicObject billObj, DynamicObjectCollection turnsObjs, long entryId, long srcbillId, long srcentryId) {
		DynamicObject turnsObj = null;
		if (entryId != 0) {
			for (DynamicObject obj : turnsObjs) {
				// Primary keys are compared as long values; the loop stops at the first match.
				if (PdsCommonUtils.object2Long(obj.getPkValue()) == entryId) {
					turnsObj = obj;
					break;
				}
			}
		} else {
			// 开启当前轮次时，需要更新上一轮次的竞价状态，新增后保存时创建新的单据体数据
			if (!("2").equals(billObj.getString("vieturns"))){
				this.updatePreviousTurns(turnsObjs, billObj);
			}
			turnsObj = turnsObjs.addNew();
			PdsCommonUtils.setPrimaryKey(turnsObj);
			// seq is set after addNew, so it equals the new row's 1-based position: with two
			// existing rows, the new one gets seq 3.
			turnsObj.set("seq", turnsObjs.size());
			turnsObj.set("srcbillid", srcbillId);
			turnsObj.set("srcentryid", srcentryId);
		}
		return turnsObj;
	}
	
	public void updateOtherVieRules(DynamicObject sourceObj, DynamicObject targetObj, String prefix) {
		List<String> properties = this.getProperties(sourceObj, targetObj);
		// prefix is passed straight to the copy helper; callers pass "" for the header and "turns"
		// for round rows.
		PdsCommonUtils.copyDynamicObjectValue(sourceObj, targetObj, properties, Collections.emptySet(), -1, "", prefix);
	}
	
	private List<String> getProperties(DynamicObject sourceObj, DynamicObject targetObj) {
		List<String> sourceProperties = this.getProperties(sourceObj);
		List<String> targetProperties = this.getProperties(targetObj);

		// Only names present in both lists are copied, so a field missing on either side is
		// skipped rather than failing.
		return PdsCommonUtils.getIntersectList(sourceProperties, targetProperties);
	}
	
	private List<String> getProperties(DynamicObject billObj) {
		List<String> properties = null;
		// For the two again-bid bill types only entry entity properties count; any other object
		// contributes all of its dynamic properties.
		if ("src_vie_again".equals(billObj.getDataEntityType().getName()) || "src_vie_again_region".equals(billObj.getDataEntityType().getName())) {
			properties = DynamicObjectUtil.getEntryentityProperties(billObj.getDataEntityType());
		} else {
			properties = DynamicObjectUtil.getDynamicAllProperties(billObj);
		}
		// Removing the round fields before stripping keeps them out of every bulk copy; callers
		// set them one by one.
		properties.remove("seq");
		properties.remove("turns");
		properties.remove("vieturns");
		properties.remove("turnsopendate");
		properties.remove("turnsbidtime");
		properties.remove("turnsenddate");
		properties.remove("turnsbidstatus");
		// replace removes every occurrence of "turns" in a name, so a round row field and a header
		// field that differ only by "turns" compare equal in the intersection.
		return properties.stream().map(e -> e.replace("turns", "")).collect(Collectors.toList());
	}
}
