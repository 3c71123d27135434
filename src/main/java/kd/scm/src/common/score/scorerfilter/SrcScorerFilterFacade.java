/*
 * Builds the filter that limits score task rows to one user. A member who holds one of the listed
 * roles in the project, directly or as agent, gets a filter that matches every row. Anyone else
 * gets only the rows where they are scorer or agent.
 */
package kd.scm.src.common.score.scorerfilter;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评分人过滤：项目负责人等角色可看全部评分任务，其他人只看自己评分或代评的任务。
 */
public class SrcScorerFilterFacade {

    /** 可查看全部评分任务的项目成员角色 */
    public static final String[] MANAGER_ROLES = {"SYS001", "SYS019", "SYS020", "SYS017"};

    /**
     * 按项目取评分人过滤条件。
     *
     * @param projectId 寻源项目
     * @param paramMap 参数；userid 指定用户，缺省为当前用户
     * @return 评分任务明细的过滤条件，不限评分人时为恒真条件
     */
    public static QFilter getScorerFilterByProjectId(long projectId, Map<String, Object> paramMap) {
        long userId = RequestContext.get().getCurrUserId();
        if (paramMap != null && paramMap.get("userid") != null) {
            // The userid value may be any object, but its text must parse as a long.
            userId = Long.parseLong(String.valueOf(paramMap.get("userid")));
        }
        if (isProjectManager(projectId, userId)) {
            // The condition 1 = 1 holds for every row, so the query is not restricted by scorer.
            return new QFilter("1", "=", 1);
        }
        return new QFilter("scorer", "=", userId).or("agent", "=", userId);
    }

    /**
     * 用户是否为项目负责人等角色的项目成员（本人或代理人）。
     */
    public static boolean isProjectManager(long projectId, long userId) {
        // With project id 0 nobody counts as a manager, so the per-scorer filter applies.
        if (projectId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and(new QFilter("bidder", "=", userId).or("agent", "=", userId));
        filter.and("bizrole.number", "in", MANAGER_ROLES);
        return QueryServiceHelper.exists("src_memberclarify", filter.toArray());
    }
}
