/*
 * Supplies the builder for the bidding context, preferring a registered ISrcVieInitContext
 * extension over the standard one, and hands out one shared countdown daemon. The standard builder
 * records only the project id. The daemon's process takes that context, reloads the project's
 * compete bill and schedules a one-shot task for the end time from SrcVieFacade.getEndDate. When
 * the task fires, it reloads and checks again: a later end time is rescheduled, a bill that is no
 * longer bidding is dropped, and a bill whose time has passed moves to evaluating together with
 * its last bidding turn and is saved.
 */
package kd.scm.src.common.vie;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价工厂：竞价上下文初始化（可由扩展 “ISrcVieInitContext” 替换）和竞价倒计时守护。
 */
public class SrcVieFactory {

    /**
     * A single instance per class, so every countdown runs on its one Timer thread.
     */
    private static final SrcVieCDByTimeOutDaemon DAEMON = new SrcVieCDByTimeOutDaemon();

    /**
     * 竞价上下文初始化：注册了 ISrcVieInitContext 扩展时用扩展，否则用标准实现。
     */
    public static ISrcVieInitContext getSrcVieInitContext() {
        ISrcVieInitContext init = ExtPluginFactory.getInstance()
                .getExtPluginInstance(ISrcVieInitContext.class.getSimpleName());
        return init == null ? new SrcVieInitContextStand() : init;
    }

    /**
     * 竞价倒计时守护：竞价本轮到时后结束竞价。
     */
    public static SrcVieCDByTimeOutDaemon getSrcVieCDByTimeOutDaemon() {
        return DAEMON;
    }

    /**
     * 竞价上下文：寻源项目。
     */
    public static class SrcVieContext extends PdsVieContext {

        private static final long serialVersionUID = 1L;

        private long projectId;

        public long getProjectId() {
            return projectId;
        }

        public void setProjectId(long projectId) {
            this.projectId = projectId;
        }
    }

    /**
     * 标准的竞价上下文初始化：记下寻源项目（竞价单由倒计时守护到时读出）。
     */
    public static class SrcVieInitContextStand implements ISrcVieInitContext {

        private static final long serialVersionUID = 1L;

        @Override
        public PdsVieContext createVieContext(long projectId) {
            SrcVieContext context = new SrcVieContext();
            context.setProjectId(projectId);
            return context;
        }
    }

    /**
     * 竞价倒计时守护：在竞价单本轮结束时间（开始时间加竞价时长与延时）到达时结束竞价——
     * 竞价中的竞价单及本轮次置为评估中并记下结束时间；结束时间被延后的重新计时，已不在竞价中的不处理。
     */
    public static class SrcVieCDByTimeOutDaemon {

        private Timer timer;

        public void process(PdsVieContext context) {
            // Any other context type is ignored, so a context built by an extension that is not a
            // SrcVieContext gets no countdown.
            if (!(context instanceof SrcVieContext)) {
                return;
            }
            schedule(((SrcVieContext) context).getProjectId());
        }

        private void schedule(final long projectId) {
            // The compete bill shares its id with the sourcing project, so it is loaded by the
            // project id.
            DynamicObject competeBill = BusinessDataServiceHelper.loadSingle(projectId, SrcVieFacade.COMPETE_BILL);
            if (competeBill == null || !isBidding(competeBill)) {
                return;
            }
            Date endDate = SrcVieFacade.getEndDate(competeBill);
            if (endDate == null) {
                return;
            }
            // For example, an end time of 10:35 with now at 10:20 gives a delay of 900000 ms.
            long delay = endDate.getTime() - TimeServiceHelper.now().getTime();
            if (delay <= 0L) {
                // If the end time has already been reached, the bill is finished at once instead
                // of being scheduled.
                finish(competeBill);
                return;
            }
            getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task calls schedule again instead of finish, so the bill is reloaded and
                    // extensions or status changes made in the meantime are seen.
                    schedule(projectId);
                }
            }, delay);
        }

        /**
         * Synchronized so that concurrent first calls create only one Timer. It is a daemon
         * thread, so it does not keep the JVM running.
         */
        private synchronized Timer getTimer() {
            if (timer == null) {
                timer = new Timer("src-vie-countdown", true);
            }
            return timer;
        }

        private boolean isBidding(DynamicObject competeBill) {
            return SrcVieStatusEnums.BIDDING.getValue().equals(competeBill.getString("bidstatus"));
        }

        private void finish(DynamicObject competeBill) {
            String evaluating = SrcVieStatusEnums.EVALUATING.getValue();
            Date now = TimeServiceHelper.now();
            competeBill.set("bidstatus", evaluating);
            // The remaining time is cleared together with the status change.
            competeBill.set("bidrestoftime", 0);
            DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(competeBill, null);
            // Only a last turn that is still bidding is moved to evaluating and stamped with the
            // current time.
            if (turnsObj != null && SrcVieStatusEnums.BIDDING.getValue().equals(turnsObj.getString("turnsbidstatus"))) {
                turnsObj.set("turnsbidstatus", evaluating);
                turnsObj.set("turnsenddate", now);
            }
            SaveServiceHelper.save(new DynamicObject[] {competeBill});
        }
    }
}
