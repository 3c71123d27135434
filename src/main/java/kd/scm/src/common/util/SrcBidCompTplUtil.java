package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the sourcing bills built from component templates, around the project's flow: the
 * main-flow nodes (entrymainflow: bizobject, billstatus, bizstatus) and their sub-flow nodes
 * (entrysubflow: subbizobject, subisaudit, subflowbillstatus, subflowbizstatus). A node whose bill
 * status is "C" is done. The bills of a project share the project's id.
 */
public class SrcBidCompTplUtil {

    private static final String MAIN_FLOW = "entrymainflow";
    private static final String SUB_FLOW = "entrysubflow";
    private static final String DONE = "C";

    /**
     * The list filter of a sourcing bill entity: only the projects the current user may see (see
     * SrcProjectMemberUtil) and, for a bill other than the project itself, only the bills of
     * projects whose flow has a node for that bill.
     */
    public static QFilter getBillListFilter(String entityKey) {
        QFilter filter = new QFilter("id", ">", 0L);
        if (null != entityKey && !"src_project".equals(entityKey)) {
            Set<Long> projectIds = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("src_project", "id",
                    new QFilter(MAIN_FLOW + ".bizobject", "=", entityKey).toArray())) {
                projectIds.add(row.getLong("id"));
            }
            for (DynamicObject row : QueryServiceHelper.query("src_project", "id",
                    new QFilter(MAIN_FLOW + '.' + SUB_FLOW + ".subbizobject", "=", entityKey).toArray())) {
                projectIds.add(row.getLong("id"));
            }
            filter.and(new QFilter("id", "in", projectIds));
        }
        SrcProjectMemberUtil.addProjectMemberFilter(filter, null == entityKey ? "src_project" : entityKey);
        return filter;
    }

    /**
     * The flow node of the component (a main-flow row whose bizobject is compKey, else a sub-flow
     * row whose subbizobject is compKey) that is still open, or with includeDone also one that is
     * done. The nodes come from the bill itself or, for a bill without them, from its project. Null
     * when there is no such node.
     */
    public static DynamicObject getCurrNode(DynamicObject billObj, String compKey, boolean includeDone) {
        DynamicObjectCollection mainRows = getMainFlowRows(billObj);
        if (null == mainRows || null == compKey) {
            return null;
        }
        for (DynamicObject mainRow : mainRows) {
            if (compKey.equals(mainRow.getString("bizobject"))
                    && (includeDone || !DONE.equals(mainRow.getString("billstatus")))) {
                return mainRow;
            }
        }
        for (DynamicObject mainRow : mainRows) {
            for (DynamicObject subRow : mainRow.getDynamicObjectCollection(SUB_FLOW)) {
                if (compKey.equals(subRow.getString("subbizobject"))
                        && (includeDone || !DONE.equals(subRow.getString("subflowbillstatus")))) {
                    return subRow;
                }
            }
        }
        return null;
    }

    /** Whether the flow has a node of the component, open or done. */
    public static boolean hasNode(DynamicObject billObj, String compKey) {
        return null != getCurrNode(billObj, compKey, true);
    }

    /**
     * Whether the purchase list needs its own audit: its node is a sub-flow node flagged
     * subisaudit. A main-flow node, or no node, needs none.
     */
    public static boolean isNeedAudit(DynamicObject billObj) {
        DynamicObjectCollection mainRows = getMainFlowRows(billObj);
        if (null == mainRows) {
            return false;
        }
        for (DynamicObject mainRow : mainRows) {
            if ("src_purlist".equals(mainRow.getString("bizobject"))) {
                return false;
            }
            for (DynamicObject subRow : mainRow.getDynamicObjectCollection(SUB_FLOW)) {
                if ("src_purlist".equals(subRow.getString("subbizobject"))) {
                    return subRow.getBoolean("subisaudit");
                }
            }
        }
        return false;
    }

    /** The main-flow rows of the bill, or of the project with the bill's id (or of its project field). */
    private static DynamicObjectCollection getMainFlowRows(DynamicObject billObj) {
        if (null == billObj) {
            return null;
        }
        if (hasProperty(billObj, MAIN_FLOW)) {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection(MAIN_FLOW);
            if (!rows.isEmpty()) {
                return rows;
            }
        }
        long projectId = SrcPurListUtil.getProjectId(billObj);
        if (projectId == 0L || "src_project".equals(billObj.getDataEntityType().getName())) {
            return null;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        return null == projectObj ? null : projectObj.getDynamicObjectCollection(MAIN_FLOW);
    }
}
