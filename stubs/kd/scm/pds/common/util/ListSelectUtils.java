/*
 * Replacement of the shared sourcing library: the rows selected in a list view (its bill list
 * control "billlistap"): their bills' primary keys and, for a list of entry rows, their entry keys.
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListSelectUtils {

    /** The bill list control of a list view. */
    public static final String BILL_LIST_KEY = "billlistap";

    /** The primary keys of the selected bills, each once, in the order of selection. */
    public static Set<Long> getListSelectPrimaryKeys(IFormView view) {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : getSelectedRows(view)) {
            long id = PdsCommonUtils.object2Long(row.getPrimaryKeyValue());
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The keys of the selected entry rows, each once, in the order of selection. */
    public static Set<Long> getListSelectEntryPrimaryKeys(IFormView view) {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : getSelectedRows(view)) {
            long id = PdsCommonUtils.object2Long(row.getEntryPrimaryKeyValue());
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The primary key of the one bill selected; 0 when none or several are selected. */
    public static long selectOne(IFormView view) {
        Set<Long> ids = getListSelectPrimaryKeys(view);
        return ids.size() == 1 ? ids.iterator().next() : 0L;
    }

    /**
     * A field of the one bill selected (e.g. "project.id"), read from the entity as a number; 0 when
     * none or several are selected or the field is empty.
     */
    public static long selectOne(IFormView view, String entityName, String fieldKey) {
        long billId = selectOne(view);
        if (billId == 0L) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entityName, fieldKey,
                new QFilter("id", "=", billId).toArray());
        return row == null ? 0L : PdsCommonUtils.object2Long(row.get(fieldKey));
    }

    /**
     * The project of the rows selected in a scorer's list (rows of scoring tasks, each with its
     * "project"): the project when they all belong to one; 0 when none is selected or they belong to
     * several.
     */
    public static long selectOneFromScorerF7(IFormView view) {
        Set<Long> ids = getListSelectPrimaryKeys(view);
        if (ids.isEmpty()) {
            return 0L;
        }
        BillList list = view.getControl(BILL_LIST_KEY);
        String entityName = list.getBillFormId();
        Set<Long> projectIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,project",
                new QFilter("id", "in", ids).toArray())) {
            long projectId = PdsCommonUtils.object2Long(row.get("project"));
            if (projectId != 0L) {
                projectIds.add(projectId);
            }
        }
        return projectIds.size() == 1 ? projectIds.iterator().next() : 0L;
    }

    private static ListSelectedRowCollection getSelectedRows(IFormView view) {
        BillList list = view == null ? null : view.getControl(BILL_LIST_KEY);
        ListSelectedRowCollection rows = list == null ? null : list.getSelectedRows();
        return rows == null ? new ListSelectedRowCollection() : rows;
    }
}
