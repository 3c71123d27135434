/*
 * Replacement of the shared sourcing library: the members' tasks of a project (src_memberclarify:
 * project, bidder, agent, needmessage, isnotify, notifydate, scorestatus). Notifying the members to
 * clarify conflicts of interest marks their tasks notified; the score status of a task follows the
 * member's score tasks (src_scoretask: project, scorer, bizstatus, indextype.basetype).
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

public class SrcClarifyUtils {

    public static final String TASK_ENTITY = "src_memberclarify";
    public static final String SCORE_TASK_ENTITY = "src_scoretask";

    /**
     * Notifies every member of the project whose task wants messages (needmessage not switched
     * off) and marks the tasks notified. memberEntity names the member page the notice is sent
     * from. Answers {succed: Boolean, message: String}.
     */
    public static Map<String, Object> notifyAllMember(IFormView view, long projectId, String memberEntity) {
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject[] tasks = projectId <= 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(TASK_ENTITY, "project,bidder,agent,needmessage,isnotify,notifydate",
                        new QFilter("project", "=", projectId).toArray());
        List<DynamicObject> notified = new ArrayList<>();
        for (DynamicObject task : tasks) {
            Object needMessage = task.get("needmessage");
            if (idOf(task.get("bidder")) == null && idOf(task.get("agent")) == null) {
                continue;
            }
            if (needMessage != null && !ExtParameterUtils.convertToBoolen(needMessage)) {
                continue;
            }
            task.set("isnotify", Boolean.TRUE);
            task.set("notifydate", TimeServiceHelper.now());
            notified.add(task);
        }
        if (notified.isEmpty()) {
            result.put("succed", Boolean.FALSE);
            result.put("message", "该项目没有需要通知的成员。");
            return result;
        }
        SaveServiceHelper.save(notified.toArray(new DynamicObject[0]));
        result.put("succed", Boolean.TRUE);
        result.put("message", String.format("已通知%d位成员进行利益关系澄清。", notified.size()));
        return result;
    }

    /**
     * Sets the score status of the members' tasks of these projects (of these users as bidder or
     * agent; all users when null). scoreStatus null means: SCORED when all of the member's score
     * tasks (of these index base types; all when null) are scored, else the status of the first
     * one that is not. A member without score tasks keeps the status.
     */
    public static void setMyTaskScoreStatus(Set<Long> projectIds, Set<String> baseTypes, Set<Long> userIds,
            String scoreStatus) {
        if (projectIds == null || projectIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("project", "in", projectIds);
        if (userIds != null) {
            filter.and(new QFilter("bidder", "in", userIds).or("agent", "in", userIds));
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK_ENTITY, "project,bidder,agent,scorestatus",
                filter.toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject task : tasks) {
            String status = scoreStatus != null ? scoreStatus : getScoreStatus(task, baseTypes);
            if (status != null) {
                task.set("scorestatus", status);
                changed.add(task);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static String getScoreStatus(DynamicObject task, Set<String> baseTypes) {
        List<Object> scorers = new ArrayList<>();
        for (String key : new String[] {"bidder", "agent"}) {
            Object userId = idOf(task.get(key));
            if (userId != null) {
                scorers.add(userId);
            }
        }
        if (scorers.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("project", "=", idOf(task.get("project")));
        filter.and("scorer", "in", scorers);
        if (baseTypes != null && !baseTypes.isEmpty()) {
            filter.and("indextype.basetype", "in", baseTypes);
        }
        String scored = SrmScoreStatusEnum.SCORED.getValue();
        String status = null;
        for (DynamicObject scoreTask : BusinessDataServiceHelper.load(SCORE_TASK_ENTITY, "bizstatus",
                filter.toArray())) {
            String bizStatus = scoreTask.getString("bizstatus");
            if (!scored.equals(bizStatus)) {
                return bizStatus;
            }
            status = scored;
        }
        return status;
    }

    /** The id a reference value holds (a referenced object or a bare id); null when empty. */
    private static Object idOf(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String text = id == null ? "" : String.valueOf(id).trim();
        return text.isEmpty() || "0".equals(text) ? null : id;
    }
}
