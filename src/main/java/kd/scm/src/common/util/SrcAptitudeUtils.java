package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the aptitude review in which the suppliers reply with their aptitude files
 * (投标人资质回复). Whether a project works so is the flow parameter isSupplierReplyAptitude of the
 * project's source flow (pds_flowconfig).
 */
public class SrcAptitudeUtils {

    /** The fields of a supplier's aptitude reply. */
    private static final String[] REPLY_FIELDS = {"aptitudereply", "aptitudereply_fj", "aptitudedate",
        "isaptitudereply"};

    /**
     * Whether the project's suppliers reply with their aptitude files: the flow parameter
     * isSupplierReplyAptitude of the project's source flow. The object may be the project, a bill
     * sharing its id or holding it in project / projectf7.
     */
    public static boolean isSupplierReplyAptitude(DynamicObject billObj) {
        if (null == billObj) {
            return false;
        }
        long projectId = SrcPurListUtil.getProjectId(billObj);
        long sourceFlowId = SrcPurListUtil.hasProperty(billObj, "srctype")
                ? PdsCommonUtils.object2Long(billObj.get("srctype")) : 0L;
        if (sourceFlowId == 0L && projectId > 0) {
            DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "srctype",
                    new QFilter("id", "=", projectId).toArray());
            sourceFlowId = null == projectObj ? 0L : PdsCommonUtils.object2Long(projectObj.get("srctype"));
        }
        if (sourceFlowId == 0L) {
            return false;
        }
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "isSupplierReplyAptitude", Boolean.FALSE, projectId));
    }

    /**
     * Whether every supplier of a supplier-reply project is exempt from replying: each invited
     * supplier row (src_supplier_invite, sharing the project's id, entry entrysupplier) has
     * ispuraptitude set, the purchaser then handling the aptitude in the supplier's stead. False
     * for a project that is not a supplier-reply project or has no invited supplier.
     */
    public static boolean isAllExemptApt(long projectId) {
        if (projectId <= 0) {
            return false;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        if (null == projectObj || !isSupplierReplyAptitude(projectObj)) {
            return false;
        }
        DynamicObject inviteObj = BusinessDataServiceHelper.loadSingle(projectId, "src_supplier_invite");
        if (null == inviteObj) {
            return false;
        }
        int count = 0;
        for (DynamicObject row : inviteObj.getDynamicObjectCollection("entrysupplier")) {
            if (PdsCommonUtils.object2Long(row.get("supplier")) == 0L) {
                continue;
            }
            if (!row.getBoolean("ispuraptitude")) {
                return false;
            }
            count++;
        }
        return count > 0;
    }

    /** Shows the aptitude reply fields on the page for a supplier-reply project, hides them otherwise. */
    public static void showOrHideSupplierReply(IFormView view, DynamicObject projectObj) {
        if (null == view) {
            return;
        }
        view.setVisible(isSupplierReplyAptitude(projectObj), REPLY_FIELDS);
    }

    /**
     * Fills the suppliers' aptitude replies (text, files, date and flag) into the rows of the
     * entry: each row's field idField (e.g. "entryid.id") names the score task index row
     * (src_scoretask_indexf7) that holds the reply.
     */
    public static void loadAptitudeReplyAttach(IFormView view, String entryKey, String idField) {
        if (null == view) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Set<Long> indexIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long indexId = row.getLong(idField);
            if (indexId > 0) {
                indexIds.add(indexId);
            }
        }
        if (indexIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> replyMap = new HashMap<>(indexIds.size());
        for (DynamicObject indexRow : BusinessDataServiceHelper.load("src_scoretask_indexf7",
                "id,aptitudereply,aptitudereply_fj,aptitudedate,isaptitudereply",
                new QFilter("id", "in", indexIds).toArray())) {
            replyMap.put(PdsCommonUtils.object2Long(indexRow.getPkValue()), indexRow);
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject reply = replyMap.get(rows.get(i).getLong(idField));
            if (null == reply) {
                continue;
            }
            model.setValue("aptitudereply", reply.get("aptitudereply"), i);
            model.setValue("aptitudedate", reply.get("aptitudedate"), i);
            model.setValue("isaptitudereply", reply.get("isaptitudereply"), i);
            List<Object> attachIds = new ArrayList<>();
            for (DynamicObject attachRow : reply.getDynamicObjectCollection("aptitudereply_fj")) {
                Object attachId = PdsCommonUtils.object2Long(attachRow.get("fbasedataid"));
                attachIds.add(attachId);
            }
            model.setValue("aptitudereply_fj", attachIds.toArray(), i);
        }
    }
}
