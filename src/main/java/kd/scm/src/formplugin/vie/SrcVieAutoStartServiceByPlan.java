/*
 * Prepares plan-driven bidding turns by loading compete bills set to follow a bidding plan and
 * walking each plan's turn rows against a window of five minutes either side of now. Rows whose
 * planned start has already passed are marked voided. The first row inside the window is marked
 * and turned into a src_vie_again object, which extension handlers process to open the new turn.
 * Bill saves and turn creation share one transaction, and a failed turn is logged without stopping
 * the others. The ids of started projects are stored as the task context's handle ids, which
 * SrcVieAutoStartService's filter also reads.
 */
package kd.scm.src.formplugin.vie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.src.common.vie.SrcVieFacade;

public class SrcVieAutoStartServiceByPlan implements IPdsAutoTaskExecutor {

    private static final long serialVersionUID = 1L;

    /**
     * Runs one pass, synchronized per instance. turnsBillList and turnsEntryList are always filled
     * together, so index i in both names a bill and the plan row chosen for it. billObjList
     * collects every bill whose rows changed, and a bill is added once per changed row.
     */
    @Override
    public synchronized void execute(PdsAutoTaskContext taskContext) {
        DynamicObject[] billObjs = getBillObjs();
        if (null == billObjs || billObjs.length == 0) {
            return;
        }
        // For now 10:00:00 the window runs from 09:55:00 to 10:05:00.
        Date currentDate = TimeServiceHelper.now();
        Date dateFrom = SrcDateUtils.addDateBySeconds(currentDate, -300);
        Date dateTo = SrcDateUtils.addDateBySeconds(currentDate, 300);

        String turnsBidStatus = "turnsbidstatus2";
        List<DynamicObject> billObjList = new ArrayList<>(16);
        List<DynamicObject> turnsBillList = new ArrayList<>(16);
        List<DynamicObject> turnsEntryList = new ArrayList<>(16);
        StringBuilder message = new StringBuilder();
        for (DynamicObject billObj : billObjs) {
            String bidStatus = billObj.getString("bidstatus");
            // Bills in status C or H are reported and left untouched; none of their rows is voided
            // or started.
            if ("C".equals(bidStatus) || "H".equals(bidStatus)) { // 当前轮次的竞价未结束
                message.append(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u6309\u7ade\u4ef7\u8ba1\u5212\u542f\u52a8\u7ade\u4ef7\u9884\u5904\u7406\uff1a\u8be5\u9879\u76ee\u5f53\u524d\u8f6e\u6b21\u7684\u7ade\u4ef7\u672a\u7ed3\u675f\uff0c\u65e0\u6cd5\u542f\u52a8\u65b0\u7684\u8f6e\u6b21\uff0c\u76f8\u5173\u4fe1\u606f\u4e3a\u201c%2$s\u201d\u3002",
                        "SrcVieAutoStartServiceByPlan_11", "scm-src-formplugin", new Object[0]), this.getClass(), SrcVieFacade.getVieProjectMessage(billObj, "", null)));
            } else {
                // 遍历竞价计划的轮次明细
                DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity2");
                for (DynamicObject row : rows) {
                    // Only rows in status A or B are considered, the same statuses the query
                    // filters on. A row with no open date, or one later than the window, is left
                    // for a later pass.
                    if ("A".equals(row.getString(turnsBidStatus)) || "B".equals(row.getString(turnsBidStatus))) {
                        Date turnsOpenDate = row.getDate("turnsopendate2"); // 开始时间
                        if (null == turnsOpenDate || turnsOpenDate.after(dateTo)) {
                            continue;
                        }
                        // A past row is voided and the loop moves on to the next row. A start date
                        // exactly equal to either bound matches neither branch, so that row stays
                        // as it is in this pass.
                        if (turnsOpenDate.before(dateFrom)) { // 计划竞价时间在5分钟之前
                            row.set(turnsBidStatus, "G"); // G：已作废
                            billObjList.add(billObj);
                            // 状态更新为已作废
                            message.append(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u6309\u7ade\u4ef7\u8ba1\u5212\u542f\u52a8\u7ade\u4ef7\u9884\u5904\u7406\uff1a\u5f53\u524d\u8f6e\u6b21\u7684\u8ba1\u5212\u7ade\u4ef7\u5f00\u59cb\u65f6\u95f4\u5df2\u8fc7\uff0c\u72b6\u6001\u66f4\u6539\u4e3a\u5df2\u4f5c\u5e9f\uff0c\u76f8\u5173\u4fe1\u606f\u4e3a\u201c%2$s\u201d\u3002",
                                    "SrcVieAutoStartServiceByPlan_12", "scm-src-formplugin", new Object[0]), this.getClass(), SrcVieFacade.getVieProjectMessage(billObj, "", null)));
                        } else if (turnsOpenDate.after(dateFrom) && turnsOpenDate.before(dateTo)) {
                            // 取开始时间在前后5分钟内的轮次
                            turnsBillList.add(billObj);
                            turnsEntryList.add(row);
                            row.set(turnsBidStatus, "B");
                            billObjList.add(billObj);
                            // Stops at the first row inside the window, so at most one new turn
                            // per bill starts in a pass; later rows are not checked in this pass.
                            break;
                        }
                    }
                }
            }
        }
        // Nothing is saved when no row changed. Otherwise the saves and turn creation share one
        // transaction, which is rolled back if an exception escapes createVieTurnsByPlan.
        if (billObjList.size() > 0) {
            try (TXHandle h = TX.required()) {
                try {
                    createVieTurnsByPlan(taskContext, billObjList, turnsBillList, turnsEntryList, message);
                } catch (Exception e) {
                    h.markRollback();
                    throw new KDBizException(ExceptionUtil.getStackTrace(e));
                }
            }
        }
        if (message.length() > 0) {
            BizLog.log(message.toString());
        }
    }

    /**
     * Saves the row status changes first, then creates one turn per chosen row. A failure in one
     * turn is caught and logged with its message and does not mark the transaction for rollback,
     * so the earlier saves and the other turns stand. The ids of projects whose turn was created
     * are written to the task context; if none succeeded, the handle ids are not touched.
     */
    private void createVieTurnsByPlan(PdsAutoTaskContext taskContext, List<DynamicObject> billObjList, List<DynamicObject> turnsBillList,
                                      List<DynamicObject> turnsEntryList, StringBuilder message) {
        PdsCommonUtils.saveDynamicObjects(billObjList);
        if (turnsBillList.size() > 0) {
            DynamicObject vieAgainObj;
            Set<Long> projectIdSet = new HashSet<Long>(turnsBillList.size());
            for (int i = 0; i < turnsBillList.size(); i++) {
                try {
                    vieAgainObj = createVieAgainObj(turnsBillList.get(i), turnsEntryList.get(i));
                    createVieTurns(vieAgainObj);
                    projectIdSet.add(turnsBillList.get(i).getLong("id"));
                    message.append(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u6309\u7ade\u4ef7\u8ba1\u5212\u542f\u52a8\u7ade\u4ef7\u9884\u5904\u7406\uff1a\u5df2\u542f\u52a8\u65b0\u7684\u7ade\u4ef7\u8f6e\u6b21\uff0c\u76f8\u5173\u4fe1\u606f\u4e3a\u201c%2$s\u201d\u3002",
                            "SrcVieAutoStartServiceByPlan_13", "scm-src-formplugin", new Object[0]), this.getClass(), SrcVieFacade.getVieProjectMessage(vieAgainObj, "project.", null)));
                } catch (Exception e) {
                    message.append(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u6309\u7ade\u4ef7\u8ba1\u5212\u542f\u52a8\u7ade\u4ef7\u9884\u5904\u7406\uff1a\u542f\u52a8\u65b0\u7684\u7ade\u4ef7\u8f6e\u6b21\u5931\u8d25\uff0c\u76f8\u5173\u4fe1\u606f\u4e3a\u201c%2$s\u201d\u3002",
                            "SrcVieAutoStartServiceByPlan_14", "scm-src-formplugin", new Object[0]), this.getClass(), SrcVieFacade.getVieProjectMessage(turnsBillList.get(i), null, e.getMessage())));
                }
            }
            if (projectIdSet.size() > 0) {
                taskContext.getExtContext().setHandleIds(projectIdSet);
            }
        }
    }

    /**
     * Builds a src_vie_again object for one plan row; it is not saved here. Values are copied from
     * the bill first and then from the turn row. The fields set afterwards override anything
     * either copy wrote: the project link, the source bill and entry ids, the turn numbers from
     * getTurnsMap, auto-confirm on, the row's planned start and bid time, and status B.
     */
    public DynamicObject createVieAgainObj(DynamicObject billObj, DynamicObject turnsRow) {
        Map<String, Object> turnsMap = SrcVieUtils.getTurnsMap(billObj, billObj, null, null);

        DynamicObject vieAgainObj = BusinessDataServiceHelper.newDynamicObject("src_vie_again");
        //1.1 设置竞价信息
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(vieAgainObj.getDataEntityType());
        PdsCommonUtils.copyDynamicObjectValue(billObj, vieAgainObj, properties, Collections.emptySet(), -1);
        PdsCommonUtils.copyDynamicObjectValue(turnsRow, vieAgainObj, properties, Collections.emptySet(), -1, "", "", "2", "turns");

        //1.2 项目
        vieAgainObj.set("project", billObj);
        vieAgainObj.set("srcbillid", SrmCommonUtil.getPkValue(billObj));
        vieAgainObj.set("srcentryid", SrmCommonUtil.getPkValue(turnsRow));

        vieAgainObj.set("entryid", turnsMap.get("entryid"));
        vieAgainObj.set("turns", turnsMap.get("turns"));
        vieAgainObj.set("vieturns", turnsMap.get("vieturns"));
        vieAgainObj.set("autoconfirm", true);
        vieAgainObj.set("turnsopendate", turnsRow.get("turnsopendate2"));
        vieAgainObj.set("turnsbidtime", turnsRow.get("turnsbidtime2"));
        vieAgainObj.set("turnsbidstatus", "B");
        return vieAgainObj;
    }

    /**
     * Opening the turn is left entirely to the ISrcVieAgainConfirmHandler extension instances, run
     * in the order returned; with an empty list nothing happens.
     */
    public void createVieTurns(DynamicObject billObj) {
        List<ISrcVieAgainConfirmHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcVieAgainConfirmHandler.class.getSimpleName(), null);
        for (ISrcVieAgainConfirmHandler handler : handlers) {
            handler.process(billObj);
        }
    }

    /**
     * Matches plan-driven bills dated within the last three months at the compete node that have a
     * turn row in status A or B with auto-confirm set. The prefix and suffix build the entry field
     * names, so the conditions read entryentity2.turnsbidstatus2 and
     * entryentity2.turnsautoconfirm2. Because these are entry conditions, a bill can qualify
     * through any one of its rows, and execute checks each row again.
     */
    private QFilter buildQFilter() {
        String prefix = "entryentity2.turns";
        String subfix = "2";
        // 过滤条件
        QFilter qfilters = new QFilter("isautoviebyplan", "=", true); // 按竞价计划
        Date dateFrom = DateUtil.addMonth(TimeServiceHelper.now(), -3); // 三个月内
        qfilters.and("billdate", ">=", dateFrom);
        qfilters.and(prefix + "bidstatus" + subfix, "in", PdsCommonUtils.buildSet(new String[]{"A", "B"}));
        qfilters.and(prefix + "autoconfirm" + subfix, "=", "1"); // 开启自动确认竞价
        qfilters.and("currentnode.number", "=", PdsBizNodeEnums.COMPETE.getValue());

        return qfilters;
    }

    /**
     * Queries ids first and then loads the full bills, because execute needs the plan rows.
     * Collecting the ids into a set means an id the query returns more than once is loaded only
     * once. Returns null, after logging the filter, when nothing matches; execute treats null and
     * empty alike.
     */
    public DynamicObject[] getBillObjs() {
        QFilter qfilters = buildQFilter();
        DynamicObjectCollection rows = QueryServiceHelper.query("src_competebill", "id", qfilters.toArray());
        if (rows == null || rows.size() == 0) {
            BizLog.log(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u6309\u7ade\u4ef7\u8ba1\u5212\u542f\u52a8\u7ade\u4ef7\u9884\u5904\u7406\uff1a\u6ca1\u6709\u9700\u8981\u542f\u52a8\u7684\u7ade\u4ef7\u9879\u76ee\uff0c\u67e5\u8be2\u6761\u4ef6\u201c%2$s\u201d\u3002",
                    "SrcVieAutoStartServiceByPlan_15", "scm-src-formplugin", new Object[0]), this.getClass(), qfilters.toString()));
            return null;
        }
        return PdsCommonUtils.loadBillObjsByIdSet("src_competebill", rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
    }

}
