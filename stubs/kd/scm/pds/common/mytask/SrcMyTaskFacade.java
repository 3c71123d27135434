/*
 * Replacement of the shared sourcing library: the "my task" rows of sourcing projects
 * (src_memberclarify): project, bidder (the user), agent (who acts for him), bizrole, compkey (the
 * component the task comes from), bidder1..bidder5 (the users holding the project's managing roles,
 * who see every task of it) and todotask (the operation keys still to do, comma-separated, e.g.
 * "clarify,signin"). A task's business types are the rows of src_member_biztype (entryid = the
 * task, biztype.paramvalue). An action is open to the tasks of the current user (bidder or agent)
 * whose todo still holds it; handling it takes it off the todo.
 */
package kd.scm.pds.common.mytask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcMyTaskFacade {

    public static final String MYTASK_ENTITY = "src_memberclarify";

    public static final String BIZTYPE_ENTITY = "src_member_biztype";

    public static final String TODO_FIELD = "todotask";

    /** The roles whose holders manage a project (bidder1..bidder5 of its tasks), in order. */
    public static final String[] MANAGER_ROLES = {"SYS001", "SYS019", "SYS020", "SYS017"};

    private static final int ROLE_USER_COUNT = 5;

    private static final String PROJECT_REFERENCE = "src_project_reference";

    private static final String APP = "scm-pds-common";

    // ---------------------------------------------------------------- selection

    /** The tasks selected in the list view (control "billlistap"). */
    public static DynamicObject[] getSelectMytaskObjs(IFormView view) {
        BillList list = view.getControl("billlistap");
        if (list == null) {
            return new DynamicObject[0];
        }
        return getMyTaskByHandleIds(PdsCommonUtils.object2Set(list.getSelectedRows().getPrimaryKeyValues()));
    }

    /** The tasks with the ids, loaded whole. */
    public static DynamicObject[] getMyTaskByHandleIds(Set<Long> handleIds) {
        Set<Long> ids = PdsCommonUtils.object2Set(handleIds);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(MYTASK_ENTITY, "id", new QFilter("id", "in", ids).toArray(), "id");
    }

    /** The business types (biztype.paramvalue) of the tasks. */
    public static Set<String> getSelectBizTypeSet(DynamicObject[] mytaskObjs) {
        Set<String> bizTypes = new LinkedHashSet<>();
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject obj : mytaskObjs) {
            ids.add(PdsCommonUtils.object2Long(obj.getPkValue()));
        }
        if (ids.isEmpty()) {
            return bizTypes;
        }
        for (DynamicObject row : QueryServiceHelper.query(BIZTYPE_ENTITY, "biztype.paramvalue",
                new QFilter("entryid", "in", ids).toArray())) {
            String bizType = row.getString("biztype.paramvalue");
            if (!bizType.trim().isEmpty()) {
                bizTypes.add(bizType.trim());
            }
        }
        return bizTypes;
    }

    /** The projects of the tasks. */
    public static Set<Long> getSelectProjectIds(DynamicObject[] mytaskObjs) {
        Set<Long> projectIds = new LinkedHashSet<>();
        for (DynamicObject obj : mytaskObjs) {
            long projectId = obj.getLong("project.id");
            if (projectId > 0) {
                projectIds.add(projectId);
            }
        }
        return projectIds;
    }

    /** The operation keys the task (a list row or the task itself) still has to do. */
    public static Set<String> getTodoTaskSet(DynamicObject rowData) {
        if (rowData == null) {
            return new LinkedHashSet<>();
        }
        String todo;
        if (rowData.getDataEntityType().getProperties().containsKey(TODO_FIELD)) {
            todo = rowData.getString(TODO_FIELD);
        } else {
            DynamicObject task = QueryServiceHelper.queryOne(MYTASK_ENTITY, TODO_FIELD,
                    new QFilter("id", "=", PdsCommonUtils.object2Long(rowData.getPkValue())).toArray());
            todo = task == null ? "" : task.getString(TODO_FIELD);
        }
        return splitTodo(todo);
    }

    // ---------------------------------------------------------------- verify

    public static void clarifyVerify(SrcMyTaskContext context) {
        verify(context, "clarify", false, null);
    }

    public static void entrustVerify(SrcMyTaskContext context) {
        verify(context, "entrust", true, null);
    }

    public static void scoreVerify(SrcMyTaskContext context) {
        verify(context, "handle", false, null);
    }

    public static void SigninVerify(SrcMyTaskContext context) {
        verify(context, "signin", false,
                ResManager.loadKDString("确认签到所选的%1$s个任务吗？", "SrcMyTaskFacade_0", APP));
    }

    public static void notifyVerify(SrcMyTaskContext context) {
        verify(context, "notify", false,
                ResManager.loadKDString("确认发送所选%1$s个任务的领标通知吗？", "SrcMyTaskFacade_1", APP));
    }

    public static void terminateVerify(SrcMyTaskContext context) {
        verify(context, "terminate", false,
                ResManager.loadKDString("确认终止所选的%1$s个任务吗？", "SrcMyTaskFacade_2", APP));
    }

    /**
     * Keeps of the selected tasks those of the current user (as bidder, or also as agent unless
     * ownOnly) whose todo holds the operation: they become the handle ids. With none the verify
     * fails with a message; else its message is the confirm question (when given) for their count.
     */
    private static void verify(SrcMyTaskContext context, String opKey, boolean ownOnly, String confirm) {
        context.setVerifyOk(false);
        context.setHandleIds(new LinkedHashSet<>());
        Set<Long> selectIds = PdsCommonUtils.object2Set(context.getSelectIds());
        if (selectIds.isEmpty()) {
            context.setVerifyMessage(ResManager.loadKDString("请选择要处理的任务。", "SrcMyTaskFacade_3", APP));
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> handleIds = new LinkedHashSet<>();
        for (DynamicObject task : getMyTaskByHandleIds(selectIds)) {
            boolean isMine = task.getLong("bidder.id") == userId || !ownOnly && task.getLong("agent.id") == userId;
            if (isMine && splitTodo(task.getString(TODO_FIELD)).contains(opKey)) {
                handleIds.add(PdsCommonUtils.object2Long(task.getPkValue()));
            }
        }
        if (handleIds.isEmpty()) {
            context.setVerifyMessage(ResManager.loadKDString("所选任务中没有需要您处理此操作的任务。", "SrcMyTaskFacade_4", APP));
            return;
        }
        context.setHandleIds(handleIds);
        context.setVerifyOk(true);
        context.setVerifyMessage(confirm == null ? "" : String.format(confirm, handleIds.size()));
    }

    // ---------------------------------------------------------------- handle

    /** Signs the tasks in: signstatus "B", signdate now; "signin" is done. */
    public static void signinHandle(SrcMyTaskContext context) {
        handle(context, "signin", "signstatus", "signdate", false);
        context.setHandleMessage(ResManager.loadKDString("签到成功。", "SrcMyTaskFacade_5", APP));
    }

    /** Sends the bid notice of the tasks: notifystatus "B", notifydate now; "notify" is done. */
    public static void notifyHandle(SrcMyTaskContext context) {
        handle(context, "notify", "notifystatus", "notifydate", false);
        context.setHandleMessage(ResManager.loadKDString("领标通知成功。", "SrcMyTaskFacade_6", APP));
    }

    /** Terminates the tasks: taskstatus "B", terminatedate now; nothing is left to do. */
    public static void terminateHandle(SrcMyTaskContext context) {
        handle(context, "terminate", "taskstatus", "terminatedate", true);
        context.setHandleMessage(ResManager.loadKDString("终止成功。", "SrcMyTaskFacade_7", APP));
    }

    /** Opens the scoring assistant (src_scoreassist) for the tasks; with one project, for that project. */
    public static void scoreHandle(SrcMyTaskContext context) {
        DynamicObject[] tasks = getMyTaskByHandleIds(context.getHandleIds());
        Set<Long> projectIds = getSelectProjectIds(tasks);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_scoreassist");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (projectIds.size() == 1) {
            parameter.setCustomParam("project", projectIds.iterator().next());
        }
        Set<String> bizTypes = getSelectBizTypeSet(tasks);
        if (!bizTypes.isEmpty()) {
            parameter.setCustomParam("basetype", bizTypes);
        }
        context.getCurrView().showForm(parameter);
        context.setHandleMessage("");
    }

    private static void handle(SrcMyTaskContext context, String opKey, String statusField, String dateField,
            boolean clearTodo) {
        DynamicObject[] tasks = getMyTaskByHandleIds(context.getHandleIds());
        for (DynamicObject task : tasks) {
            task.set(statusField, "B");
            task.set(dateField, TimeServiceHelper.now());
            Set<String> todo = splitTodo(task.getString(TODO_FIELD));
            if (clearTodo) {
                todo.clear();
            } else {
                todo.remove(opKey);
            }
            task.set(TODO_FIELD, String.join(",", todo));
        }
        if (tasks.length > 0) {
            SaveServiceHelper.save(tasks);
        }
    }

    // ---------------------------------------------------------------- role users

    /**
     * Sets bidder1..bidder5 of the rows (tasks or member rows of the project) to the users holding
     * the project's managing roles, taken from the project's tasks and the rows themselves, in the
     * order of MANAGER_ROLES; the fields left over are emptied.
     */
    public static void setBizRoleUsers(Long projectId, DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        List<DynamicObject> members = new ArrayList<>(rows);
        if (projectId != null && projectId != 0L) {
            members.addAll(Arrays.asList(BusinessDataServiceHelper.load(MYTASK_ENTITY, "id,bizrole,bidder",
                    new QFilter("project", "=", projectId).toArray(), "id")));
        }
        Map<Long, DynamicObject> users = new LinkedHashMap<>();
        for (String role : MANAGER_ROLES) {
            for (DynamicObject member : members) {
                DynamicObject bizRole = member.getDynamicObject("bizrole");
                DynamicObject user = member.getDynamicObject("bidder");
                if (bizRole != null && user != null && role.equals(bizRole.getString("number"))
                        && users.size() < ROLE_USER_COUNT) {
                    users.putIfAbsent(PdsCommonUtils.object2Long(user.getPkValue()), user);
                }
            }
        }
        List<DynamicObject> roleUsers = new ArrayList<>(users.values());
        for (DynamicObject row : rows) {
            for (int i = 0; i < ROLE_USER_COUNT; i++) {
                row.set("bidder" + (i + 1), i < roleUsers.size() ? roleUsers.get(i) : null);
            }
        }
    }

    // ---------------------------------------------------------------- making tasks

    /**
     * Whether the bill (else the project) is scored offline: its aptitude type, else its score
     * type, is "2".
     */
    public static boolean isCreateMyTaskOfflineScore(DynamicObject projectObj, DynamicObject billObj) {
        DynamicObject obj = billObj != null ? billObj : projectObj;
        if (obj == null) {
            return false;
        }
        String type = "";
        if (obj.getDataEntityType().getProperties().containsKey("aptitudetype")) {
            type = obj.getString("aptitudetype");
        }
        if (type.trim().isEmpty()) {
            type = obj.getString("scoretype");
        }
        return "2".equals(type.trim());
    }

    /** Offline scoring: a "handle" task for each member of the project's reference component. */
    public static void createMyTaskByScorer(SrcMyTaskContext context) {
        createMyTasks(context, "handle");
    }

    /** A "clarify" task for each member of the reference component (the bill itself). */
    public static void createMyTaskByReference(SrcMyTaskContext context) {
        createMyTasks(context, "clarify");
    }

    /** A "clarify" task for each member of the project's member component (compkey, e.g. src_project_man). */
    public static void createMyTaskByMember(SrcMyTaskContext context) {
        createMyTasks(context, "clarify");
    }

    /**
     * Makes a task of the project for each member row (bidder) of the component that has none for
     * the component yet; a member who has one gets the operation added to its todo.
     */
    private static void createMyTasks(SrcMyTaskContext context, String todo) {
        String compkey = context.getCompkey() == null ? PROJECT_REFERENCE : context.getCompkey();
        long projectId = context.getProjectId();
        List<DynamicObject> changed = new ArrayList<>();
        Set<Long> done = new LinkedHashSet<>();
        for (DynamicObject member : getMemberRows(context, compkey)) {
            DynamicObject user = member.getDynamicObject("bidder");
            if (user == null || !done.add(PdsCommonUtils.object2Long(user.getPkValue()))) {
                continue;
            }
            QFilter filter = new QFilter("project", "=", projectId).and("bidder", "=", user.getPkValue())
                    .and("compkey", "=", compkey);
            DynamicObject[] existing = BusinessDataServiceHelper.load(MYTASK_ENTITY, "id," + TODO_FIELD,
                    filter.toArray());
            DynamicObject task;
            if (existing.length > 0) {
                task = existing[0];
            } else {
                task = BusinessDataServiceHelper.newDynamicObject(MYTASK_ENTITY);
                task.set("project", projectId == 0L ? null : BusinessDataServiceHelper.loadSingle(projectId, "src_project"));
                task.set("bidder", user);
                task.set("bizrole", member.getDynamicObject("bizrole"));
                task.set("compkey", compkey);
                task.set("creator", RequestContext.get().getCurrUserId());
                task.set("createtime", TimeServiceHelper.now());
            }
            Set<String> todoSet = splitTodo(task.getString(TODO_FIELD));
            todoSet.add(todo);
            task.set(TODO_FIELD, String.join(",", todoSet));
            changed.add(task);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The member rows ("entryentity" with bidder, bizrole) of the component: the bill itself, else the project's. */
    private static DynamicObjectCollection getMemberRows(SrcMyTaskContext context, String compkey) {
        DynamicObject billObj = context.getMyTaskObj();
        DynamicObject component = null;
        if (billObj != null && compkey.equals(billObj.getDataEntityType().getName())) {
            component = billObj;
        } else if (context.getProjectId() != 0L) {
            component = BusinessDataServiceHelper.loadSingle(context.getProjectId(), compkey);
        }
        return component == null ? new DynamicObjectCollection() : component.getDynamicObjectCollection("entryentity");
    }

    // ---------------------------------------------------------------- helpers

    private static Set<String> splitTodo(String todo) {
        Set<String> todoSet = new LinkedHashSet<>();
        if (todo == null) {
            return todoSet;
        }
        for (String key : todo.split(",")) {
            if (!key.trim().isEmpty()) {
                todoSet.add(key.trim());
            }
        }
        return todoSet;
    }
}
