/*
 * Limits the question list to questions whose project and question type match a business type
 * assigned to the current user. It takes the conditions already set in the question filter grid
 * and loads the matching questions. It then finds the user's clarification member rows in those
 * projects and collects their business types as projectId_type keys. A question is kept only when
 * its own key is in that set, and returning null leaves the list unfiltered.
 */
package kd.scm.src.formplugin.filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

public class SrcQuestiomFilterByBizType implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("pds_extfilter", "src_question");
        if (qfilterMap.isEmpty()) {
            // Null here and below means no extra filter, returned for an empty grid, no matching
            // questions or no assigned business types.
            return null;
        }
        QFilter qfilter = (QFilter) qfilterMap.get("qfilter");
        if (null == qfilter) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_question", "id,project.id,questype", qfilter.toArray());
        if (rows.size() == 0) {
            return null;
        }
        // These project ids feed getMyTaskIds; for example, questions in projects 10 and 20 give
        // {10, 20}.
        Set<Long> projectIds = rows.stream().map(e -> e.getLong("project.id")).collect(Collectors.toSet());

        Set<String> myTaskSet = getMyTaskBiztypeSet(getMyTaskIds(projectIds));
        if (myTaskSet.size() == 0) {
            return null;
        }

        Set<Long> questionIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            // key format: projectId_businessType
            String key = row.getString("project.id") + '_' + row.getString("questype");
            // A question of project 10 with type A is kept only if a member row of project 10
            // carried type A, which produces "10_A".
            if (myTaskSet.contains(key)) {
                questionIds.add(row.getLong("id"));
            }
        }
        QFilter questionFilter = new QFilter("id", "in", questionIds);

        return getQFilterMap(questionFilter, null);
    }

    private Set<String> getMyTaskBiztypeSet(Set<Long> myTaskIds) {
        if (myTaskIds.size() == 0) {
            return Collections.emptySet();
        }
        QFilter qfilters = new QFilter("entryid", "in", myTaskIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "src_member_biztype",
                "entryid.project.id,biztype.paramvalue",
                qfilters.toArray());

        if (rows.size() == 0) {
            return Collections.emptySet();
        }

        // Joins the project id and parameter value with the same underscore form used for question
        // keys.
        return rows.stream().map(e -> e.getString("entryid.project.id") + '_' + e.getString("biztype.paramvalue")).collect(Collectors.toSet());
    }

    private Set<Long> getMyTaskIds(Set<Long> projectIds) {
        QFilter projectFilter = new QFilter("project", "in", projectIds);

        long userId = RequestContext.get().getCurrUserId();
        // A member row counts as the user's when the user is its bidder, the project's creator or
        // the row's creator.
        QFilter userFilter = new QFilter("bidder", "=", userId);
        userFilter.or("project.creator", "=", userId);
        userFilter.or("creator", "=", userId);

        DynamicObjectCollection rows = QueryServiceHelper.query(
                "src_memberclarify",
                "id",
                projectFilter.and(userFilter).toArray());

        if (rows.size() == 0) {
            return Collections.emptySet();
        }

        return rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }
}
