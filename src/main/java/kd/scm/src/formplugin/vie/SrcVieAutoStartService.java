/*
 * Starts scheduled bidding automatically for compete bills whose open date falls within five
 * minutes of now, and also takes in project ids handed over in the task context. For each
 * candidate, execute checks that the bid can start and takes a per-project lock. It then updates
 * the compete bill and the supplier quote bills inside one transaction through autoStartHandle.
 * After that it launches the countdown daemon on a pool thread and sends a start message for each
 * bill that reached bidding status. Outcomes are gathered into one message and written to the
 * business log at the end of the pass.
 */
package kd.scm.src.formplugin.vie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.util.SrcProjectLockUtil;
import kd.scm.src.common.vie.ISrcVieInitContext;
import kd.scm.src.common.vie.SrcVieFacade;
import kd.scm.src.common.vie.SrcVieFactory;

/**
 * 自动启动竞价定时器实现类
 */
public class SrcVieAutoStartService implements IPdsAutoTaskExecutor {

    private static final long serialVersionUID = 1L;

    /**
     * Runs one scheduler pass; synchronized, so overlapping calls on the same instance handle
     * projects one at a time. An exception thrown out of the transaction ends the whole pass, so
     * projects later in the result are left for the next run.
     */
    @Override
    public synchronized void execute(PdsAutoTaskContext taskContext) {
        QFilter qfilters = buildQFilter(taskContext);

        // Only id, open date, bill number and bid name are read here; autoStartHandle reloads the
        // full bill by id when it changes statuses.
        DynamicObjectCollection billObjs = QueryServiceHelper.query("src_competebill", "id,opendate,billno,bidname", qfilters.toArray());
        if (billObjs == null || billObjs.size() == 0) {
            BizLog.log(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\uff1a\u6ca1\u6709\u7b26\u5408\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\u7684\u9879\u76ee\uff0c\u67e5\u8be2\u6761\u4ef6\u201c%2$s\u201d\u3002",
                    "SrcVieAutoStartService_3", "scm-src-formplugin", new Object[0]), this.getClass(), qfilters.toString()));
            return;
        }
        StringBuilder message = new StringBuilder();
        // Every row comes from the same query, so the first row's entity name stands for all of
        // them when writing operation logs.
        String entityName = billObjs.get(0).getDataEntityType().getName();
        for (DynamicObject billObj : billObjs) {
            long projectId = billObj.getLong("id");
            // Both lists are filled by autoStartHandle and then saved; they are created anew for
            // each project, so one project's bills are never saved or messaged with another's.
            List<DynamicObject> competeBillObjs = new ArrayList<>(1);
            List<DynamicObject> quoteBillObjs = new ArrayList<>(8);
            // verifyBidStart returns the literal "succed" when the project may start; any other
            // value is the reason text, which is written to the operation log and the run message
            // before the project is skipped.
            String result = SrcVieUtils.verifyBidStart(billObj.getLong("id"));
            if (!"succed".equals(result)) { // 校验失败
                PdsBizOperateLogUtils.recordBizOpLog(projectId, projectId, entityName, "VieAutoStart",
                        ResManager.loadKDString("\u5bfb\u6e90\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\u6821\u9a8c\u5931\u8d25\u3002", "SrcVieAutoStartService_7", "scm-src-formplugin", new Object[0]),
                        result);
                message.append(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\uff1a\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\u6821\u9a8c\u5931\u8d25\uff0c\u76f8\u5173\u4fe1\u606f\u4e3a\u201c%2$s\u201d\u3002",
                        "SrcVieAutoStartService_5", "scm-src-formplugin", new Object[0]), this.getClass(), SrcVieFacade.getVieProjectMessage(billObj, "", result)));
                continue;
            }

            // 增加项目锁，判断项目是否已加锁
            // 加锁业务key值：自动启动竞价:项目id
            String lockKey = SrcProjectLockUtil.getAutoTaskLockKey("vieAutoStartLock", billObj.getLong("id"));
            // If another holder already has the lock, the project is skipped without any message
            // and left for a later pass.
            if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
                continue;
            }

            ISrcVieInitContext init = SrcVieFactory.getSrcVieInitContext();
            // The context is built before the bill is changed and is handed to the countdown
            // daemon only after the transaction block has closed.
            PdsVieContext context = init.createVieContext(billObj.getLong("id"));

            // The start time becomes the moment of starting, not the planned open date; it is set
            // on the queried row, which autoStartHandle passes on to setCompeteBillStatus.
            billObj.set("opendate", TimeServiceHelper.now()); // 竞价开始时间
            boolean isSucced = true;
            // Compete bills and quote bills are saved in one transaction. On failure it is marked
            // for rollback and the lock is released before the exception is rethrown, because the
            // normal unlock at the end of the loop would not be reached.
            try (TXHandle h = TX.required()) {
                try {
                    autoStartHandle(competeBillObjs, quoteBillObjs, billObj);
                    SaveServiceHelper.save(competeBillObjs.toArray(new DynamicObject[competeBillObjs.size()]));
                    SaveServiceHelper.save(quoteBillObjs.toArray(new DynamicObject[quoteBillObjs.size()]));
                } catch (Exception e) {
                    isSucced = false;
                    h.markRollback();
                    // 解锁竞价
                    SrcProjectLockUtil.unLockProject(lockKey);
                    throw new KDBizException(ExceptionUtil.getStackTrace(e));
                }
            }
            // 启动倒计时后台守护线程
            if (isSucced) {
                // Runs after the transaction block, so the countdown starts only once the bills
                // have been saved.
                startCDByTimeOutDaemon(context);
            }
            // 发送消息
            for (DynamicObject competeBillObj : competeBillObjs) {
                // Only compete bills whose status became bidding get the start message and a
                // success line; the others pass silently here.
                if (SrcVieStatusEnums.BIDDING.getValue().equals(competeBillObj.getString("bidstatus"))) {
                    PdsCommonUtils.doOperation("pds_sendmessage", SrmCommonUtil.getPkValue(competeBillObj),
                            "bidstart", null);
                    // 自动启动竞价成功
                    message.append(String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5bfb\u6e90\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\uff1a\u81ea\u52a8\u542f\u52a8\u7ade\u4ef7\u6210\u529f\uff0c\u76f8\u5173\u4fe1\u606f\u4e3a\u201c%2$s\u201d\u3002",
                            "SrcVieAutoStartService_6", "scm-src-formplugin", new Object[0]), this.getClass(), SrcVieFacade.getVieProjectMessage(competeBillObj, "", null)));

                }
            }
            // 解锁竞价
            SrcProjectLockUtil.unLockProject(lockKey);

        }
        // All per-project results go into one log entry. Nothing is logged when no project failed
        // verification or reached bidding, for example when every candidate was skipped by the
        // lock.
        if (message.length() > 0) {
            BizLog.log(message.toString());
        }
    }

    /**
     * 构造查询条件
     * 生效时间：生效时间>=当前时间-5分钟 且 生效时间<=当前时间+5分钟
     * 竞价状态为已审核；或项目id在已处理的项目集合中
     *
     * @return 查询条件
     */
    private QFilter buildQFilter(PdsAutoTaskContext taskContext) {
        // The window is now minus and plus 300 seconds. For now 10:00:00 it matches open dates
        // from 09:55:00 to 10:05:00, both ends included.
        Date currentDate = TimeServiceHelper.now();
        // 竞价状态为已审核
        QFilter qfilters = ExtFilterUtils.getStringFilter("bidstatus", BidStatusEnum.BEENEXAMINED.getVal());
        // 生效时间前后5分钟
        Date dateFrom = SrcDateUtils.addDateBySeconds(currentDate, -300);
        qfilters.and("opendate", ">=", dateFrom);
        Date dateTo = SrcDateUtils.addDateBySeconds(currentDate, 300);
        qfilters.and("opendate", "<=", dateTo);
        // 开启自动确认竞价
        qfilters.and("autoconfirm", "=", "1");
        // 默认是竞价阶段
        qfilters.and("currentnode.number", "=", PdsBizNodeEnums.COMPETE.getValue());
        // Handle ids placed in the task context, as SrcVieAutoStartServiceByPlan does after it
        // creates new turns, are joined to the filter with or.
        Set<Long> projectIdSet = taskContext.getExtContext().getHandleIds();
        // A null or empty set adds nothing, leaving only the status, window, auto-confirm and node
        // conditions.
        if (null != projectIdSet && projectIdSet.size() > 0) {
            qfilters.or("id", "in", projectIdSet);
        }
        return qfilters;
    }

    /**
     * 自动启动竞价业务处理
     * 设置竞价单和供应商报价单的状态及轮次
     *
     */
    private void autoStartHandle(List<DynamicObject> competeBillObjs, List<DynamicObject> quoteBillObjs, DynamicObject billObj) {
        // Reloads the full compete bill, since the queried row holds only four fields, and reads
        // its last bidding turn. When no turn exists, the quote bills are set for turn 1 and
        // bidding turn 1. Changed bills are added to the two lists instead of being saved here;
        // execute saves them inside its transaction.
        long projectId = billObj.getLong("id");
        DynamicObject competebillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
        DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(competebillObj, null);
        SrcVieFacade.setCompeteBillStatus(billObj, competebillObj, turnsObj, competeBillObjs);
        SrcVieFacade.setQuoteBillStatus(projectId, turnsObj == null ? "1" : turnsObj.getString("turns"),
                turnsObj == null ? "1" : turnsObj.getString("vieturns"), quoteBillObjs);

    }

    private void startCDByTimeOutDaemon(PdsVieContext context) {
        // Runs once on a named pool, so the scheduler pass returns without waiting for the
        // countdown, which keeps running on the pool thread with the context built in execute.
        ThreadPools.executeOnce("Http-request-pool-SrcVieOnlinePlugin-countdown", () -> {
            SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(context);
        });
    }
}
