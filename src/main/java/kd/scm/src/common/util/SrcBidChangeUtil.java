package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the bid change bills (src_bidchange, tnd_bidchange, src_batchdecision) and of the
 * change pages shown inside them.
 */
public class SrcBidChangeUtil {

    /** The bills that hold change pages. */
    private static final Set<String> CHANGE_BILLS = new HashSet<>(
            Arrays.asList("src_bidchange", "tnd_bidchange", "src_batchdecision"));

    /**
     * The id of an unprocessed change bill of the entity whose field refers to the id: one that
     * is not audited yet. Null when there is none.
     *
     * @param entityName the change bill, e.g. src_bidchange
     * @param fieldName  the field that refers to the changed bill, e.g. project
     * @param billId     the changed bill's id
     */
    public static Object getBidChangeObjId(String entityName, String fieldName, long billId) {
        if (billId <= 0) {
            return null;
        }
        QFilter qfilter = new QFilter(fieldName, "=", billId);
        qfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", qfilter.toArray());
        return null == row ? null : row.get("id");
    }

    /**
     * The change bill that holds a change page: the nearest ancestor view of a change bill, else
     * the page's own parent (null when the page has none).
     */
    public static IFormView getParentView(IFormView view) {
        if (null == view) {
            return null;
        }
        IFormView parentView = view.getParentView();
        IFormView ancestor = parentView;
        while (null != ancestor) {
            if (CHANGE_BILLS.contains(ancestor.getEntityId())) {
                return ancestor;
            }
            ancestor = ancestor.getParentView();
        }
        return parentView;
    }

    /**
     * The bill that a change bill changes, read whole from the store: the sourcing apply when
     * changesource is "1", the sourcing demand when it is "2", else the project. Null when the
     * change bill does not name one.
     */
    public static DynamicObject getBidChangeObject(IDataModel model) {
        if (null == model) {
            return null;
        }
        DynamicObject billObj = model.getDataEntity();
        String changeSource = PdsCommonUtils.object2String(billObj.get("changesource"), "3");
        String fieldName;
        switch (changeSource) {
            case "1":
                fieldName = "apply";
                break;
            case "2":
                fieldName = "demand";
                break;
            default:
                fieldName = "project";
                break;
        }
        if (!hasProperty(billObj, fieldName)) {
            return null;
        }
        Object value = billObj.get(fieldName);
        return value instanceof DynamicObject ? SrcPurListUtil.loadWhole((DynamicObject) value) : null;
    }
}
