package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The usual users of a user (常用用户): for each kind of member or scorer list (named by its
 * entity, e.g. src_project_man or src_bidopen_config) a user keeps one src_usualuser bill (creator
 * = the user, entitykey = the entity) whose entryentity rows name the users (bidder) with their
 * position, dept, phone and email. Members and scorers are added to it when their bills are
 * submitted, and can be taken from it into a member or scorer list.
 */
public class SrcUsualUserUtils {

    private static final String USUAL_USER = "src_usualuser";
    private static final String[] INFO_FIELDS = {"position", "dept", "phone", "email"};

    /**
     * The id of the current user's usual-user bill of the entity, made (empty) when he has none
     * yet.
     */
    public static long getBillId(String entityId) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject billObj = getUsualUserBill(userId, entityId);
        return null == billObj ? 0L : PdsCommonUtils.object2Long(billObj.getPkValue());
    }

    /**
     * Fills the user information of the row's user (bidder): the position and department of his
     * first post, his phone and email; clears it when the row has no user.
     */
    public static void getUserInfo(IFormView view, int rowIndex) {
        if (null == view || rowIndex < 0) {
            return;
        }
        IDataModel model = view.getModel();
        Object bidder = model.getValue("bidder", rowIndex);
        long userId = PdsCommonUtils.object2Long(bidder);
        Object[] info = getInfo(userId);
        for (int i = 0; i < INFO_FIELDS.length; i++) {
            model.setValue(INFO_FIELDS[i], info[i], rowIndex);
        }
    }

    /**
     * Takes the users of the usual-user page into the member list of its parent page
     * (entryentity): each user not yet there gets a row with his role and information. The parent
     * is refreshed and the page closed.
     */
    public static void createMemberEntryData(IFormView view) {
        IFormView parentView = null == view ? null : view.getParentView();
        if (null == parentView) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        Set<Long> present = new LinkedHashSet<>();
        for (DynamicObject row : parentModel.getEntryEntity("entryentity")) {
            present.add(PdsCommonUtils.object2Long(row.get("bidder")));
        }
        for (DynamicObject userRow : view.getModel().getEntryEntity("entryentity")) {
            long userId = PdsCommonUtils.object2Long(userRow.get("bidder"));
            if (userId == 0L || !present.add(userId)) {
                continue;
            }
            int index = parentModel.createNewEntryRow("entryentity");
            parentModel.setValue("bidder", userId, index);
            if (hasProperty(userRow, "bizrole") && PdsCommonUtils.object2Long(userRow.get("bizrole")) > 0) {
                parentModel.setValue("bizrole", PdsCommonUtils.object2Long(userRow.get("bizrole")), index);
            }
            for (String field : INFO_FIELDS) {
                parentModel.setValue(field, userRow.get(field), index);
            }
        }
        parentView.updateView("entryentity");
        view.sendFormAction(parentView);
        view.close();
    }

    /**
     * Takes the users of the usual-user page into the scorers of the scoring configuration of its
     * parent page: the selected rows of its entryentity (all rows when none is selected) get them
     * added to their scorers. The parent is refreshed and the page closed.
     */
    public static void createScorerEntryData(IFormView view) {
        IFormView parentView = null == view ? null : view.getParentView();
        if (null == parentView) {
            return;
        }
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject userRow : view.getModel().getEntryEntity("entryentity")) {
            long userId = PdsCommonUtils.object2Long(userRow.get("bidder"));
            if (userId > 0) {
                userIds.add(userId);
            }
        }
        if (userIds.isEmpty()) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        int rowCount = parentModel.getEntryRowCount("entryentity");
        List<Integer> rows = new ArrayList<>();
        EntryGrid entryGrid = parentView.getControl("entryentity");
        if (null != entryGrid) {
            for (int index : entryGrid.getSelectRows()) {
                if (index >= 0 && index < rowCount) {
                    rows.add(index);
                }
            }
        }
        if (rows.isEmpty()) {
            for (int index = 0; index < rowCount; index++) {
                rows.add(index);
            }
        }
        for (int index : rows) {
            DynamicObject row = parentModel.getEntryRowEntity("entryentity", index);
            Set<Long> scorerIds = new LinkedHashSet<>(MultiBasedataUtils.getBasedataIdSet(row, "scorer"));
            scorerIds.addAll(userIds);
            parentModel.setValue("scorer", scorerIds.toArray(), index);
        }
        parentView.updateView("entryentity");
        view.sendFormAction(parentView);
        view.close();
    }

    /** Adds the members (entryentity.bidder) of a submitted member bill to the user's usual users of its entity. */
    public static void addToUsualUser(DynamicObject billObj) {
        if (null == billObj) {
            return;
        }
        List<DynamicObject> memberRows = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("entryentity")) {
            if (PdsCommonUtils.object2Long(row.get("bidder")) > 0) {
                memberRows.add(row);
            }
        }
        addUsers(billObj.getDataEntityType().getName(), memberRows, null);
    }

    /**
     * Adds the scorers (entryentity.scorer, a multi-select) of a submitted scoring configuration to
     * the user's usual users of its entity.
     */
    public static void addToUsualScorer(DynamicObject billObj) {
        if (null == billObj) {
            return;
        }
        Set<Long> scorerIds = new LinkedHashSet<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("entryentity")) {
            scorerIds.addAll(MultiBasedataUtils.getBasedataIdSet(row, "scorer"));
        }
        addUsers(billObj.getDataEntityType().getName(), null, scorerIds);
    }

    /**
     * Adds users to the current user's usual-user bill of the entity: member rows (with their own
     * information) or bare user ids (with the information read from the user).
     */
    private static void addUsers(String entityId, List<DynamicObject> memberRows, Set<Long> userIds) {
        if ((null == memberRows || memberRows.isEmpty()) && (null == userIds || userIds.isEmpty())) {
            return;
        }
        DynamicObject usualBill = getUsualUserBill(RequestContext.get().getCurrUserId(), entityId);
        if (null == usualBill) {
            return;
        }
        DynamicObjectCollection rows = usualBill.getDynamicObjectCollection("entryentity");
        Set<Long> present = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            present.add(PdsCommonUtils.object2Long(row.get("bidder")));
        }
        boolean isChanged = false;
        if (null != memberRows) {
            for (DynamicObject memberRow : memberRows) {
                isChanged |= addRow(rows, present, PdsCommonUtils.object2Long(memberRow.get("bidder")), memberRow);
            }
        }
        if (null != userIds) {
            for (Long userId : userIds) {
                isChanged |= addRow(rows, present, userId, null);
            }
        }
        if (isChanged) {
            SaveServiceHelper.save(new DynamicObject[] {usualBill});
        }
    }

    /**
     * Adds a row of the user unless the rows have him already: the member row's own information
     * (when given), else the user's. Gives whether a row was added.
     */
    private static boolean addRow(DynamicObjectCollection rows, Set<Long> present, long userId,
            DynamicObject memberRow) {
        if (!present.add(userId)) {
            return false;
        }
        DynamicObject row = rows.addNew();
        row.set("bidder", userId);
        Object[] info = getInfo(userId);
        for (int i = 0; i < INFO_FIELDS.length; i++) {
            Object value = hasProperty(memberRow, INFO_FIELDS[i]) ? memberRow.get(INFO_FIELDS[i]) : null;
            row.set(INFO_FIELDS[i], null == value || "".equals(value) ? info[i] : value);
        }
        return true;
    }

    /** The user's usual-user bill of the entity, made and saved when he has none yet. */
    private static DynamicObject getUsualUserBill(long userId, String entityId) {
        if (userId == 0L || null == entityId) {
            return null;
        }
        QFilter qfilter = new QFilter("creator", "=", userId);
        qfilter.and("entitykey", "=", entityId);
        DynamicObject row = QueryServiceHelper.queryOne(USUAL_USER, "id", qfilter.toArray());
        if (null != row) {
            return BusinessDataServiceHelper.loadSingle(row.get("id"), USUAL_USER);
        }
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(USUAL_USER);
        billObj.set("creator", userId);
        billObj.set("entitykey", entityId);
        billObj.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {billObj});
        return billObj;
    }

    /**
     * A user's position, department, phone and email (bos_user; position and department from the
     * first row of his posts, entryentity, when he has one), all null for no user.
     */
    private static Object[] getInfo(long userId) {
        Object[] info = new Object[INFO_FIELDS.length];
        if (userId == 0L) {
            return info;
        }
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (null == userObj) {
            return info;
        }
        DynamicObjectCollection posts = hasProperty(userObj, "entryentity")
                ? userObj.getDynamicObjectCollection("entryentity") : null;
        DynamicObject post = null == posts || posts.isEmpty() ? null : posts.get(0);
        info[0] = null != post && hasProperty(post, "position") ? post.get("position")
                : hasProperty(userObj, "position") ? userObj.get("position") : null;
        Object dept = null != post && hasProperty(post, "dpt") ? post.get("dpt")
                : hasProperty(userObj, "dept") ? userObj.get("dept") : null;
        long deptId = PdsCommonUtils.object2Long(dept);
        info[1] = deptId > 0 ? (Object) deptId : null;
        info[2] = hasProperty(userObj, "phone") ? userObj.get("phone") : null;
        info[3] = hasProperty(userObj, "email") ? userObj.get("email") : null;
        return info;
    }
}
