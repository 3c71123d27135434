package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * Project members: the users on a project's member entries (src_memberclarify), as bidder or agent.
 * Projects whose source type (pds_flowconfig) is flagged isfilterprojectmemb are shown only to
 * their members, their creator and the users allowed to see all projects.
 */
public class SrcProjectMemberUtil {

    /** The permission item that lets a user see the rows of every project, member or not. */
    public static final String ALL_PROJECT_PERM_ITEM = "viewallproject";

    /**
     * The ids of the projects whose member entries name the current user as bidder or agent.
     * Sourcing bills share their project's id, so the list also limits the bills of entityNumber.
     */
    public static List<Long> getProjMemberIDListByBizObj(String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("bidder", "=", userId).or("agent", "=", userId);
        Set<Long> projectIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_memberclarify", "project.id", filter.toArray())) {
            projectIds.add(row.getLong("project.id"));
        }
        return new ArrayList<>(projectIds);
    }

    /** The ids of the source types (pds_flowconfig) whose projects are shown to their members only. */
    public static Set<Long> getSourceTypeByFilterProjectMemb() {
        Set<Long> sourceTypes = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pds_flowconfig", "id",
                new QFilter("isfilterprojectmemb", "=", Boolean.TRUE).toArray())) {
            sourceTypes.add(row.getLong("id"));
        }
        return sourceTypes;
    }

    /** Whether the current user may see the entity's rows of all projects. */
    public static boolean isSpecialUser(String entityNumber) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), PdsParameterUtils.APP_ID,
                entityNumber, ALL_PROJECT_PERM_ITEM);
    }

    /**
     * Narrows a list filter of sourcing bills that share their project's id (src_aptitudeaudit,
     * src_placeonfile, ...) to the projects the current user may see. The condition is added to
     * the filter handed in.
     */
    public static void addProjectMemberFilter(QFilter qfilter, String entityKey) {
        addMemberFilter(qfilter, entityKey, "id");
    }

    /** As addProjectMemberFilter, for negotiation bills (src_negotiatebill), which refer to their project. */
    public static void addNegotiateBillMemberFilter(QFilter qfilter) {
        addMemberFilter(qfilter, "src_negotiatebill", "project.id");
    }

    /**
     * Adds "projectField not in (hidden projects)": the projects of a member-filtered source type
     * that the current user neither created nor is a member of. Nothing is added when the
     * application parameter isbidderauth is switched off, when no source type is member-filtered,
     * or for a user who may see all projects.
     */
    private static void addMemberFilter(QFilter qfilter, String entityKey, String projectField) {
        if (null == qfilter) {
            return;
        }
        if (Boolean.FALSE.equals(ParamUtil.getParamObj(PdsParameterUtils.APP_ID, "isbidderauth"))) {
            return;
        }
        Set<Long> sourceTypes = getSourceTypeByFilterProjectMemb();
        if (sourceTypes.isEmpty() || isSpecialUser(entityKey)) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> memberProjectIds = new LinkedHashSet<>(getProjMemberIDListByBizObj(entityKey));
        Set<Long> hiddenProjectIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_project", "id,creator.id",
                new QFilter("srctype", "in", sourceTypes).toArray())) {
            long projectId = row.getLong("id");
            if (!memberProjectIds.contains(projectId) && row.getLong("creator.id") != userId) {
                hiddenProjectIds.add(projectId);
            }
        }
        if (!hiddenProjectIds.isEmpty()) {
            qfilter.and(new QFilter(projectField, "not in", hiddenProjectIds));
        }
    }
}
