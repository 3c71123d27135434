package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers around the project's winning-rule component (src_project_winrule, which shares the
 * project's id): its scheme, its share-allocation type and the numbered share columns.
 */
public class SrcWinruleUtils {

    /** The winning-rule component's entity. */
    private static final String WINRULE_ENTITY = "src_project_winrule";

    /** The share-allocation type that needs no shares at all ("不需要份额分配与控制"). */
    private static final String RATIOTYPE_NONE = "9";

    /**
     * The number of a numbered column: with pad, two digits (1 gives "01", 10 gives "10"), so that
     * orderratio01 to orderratio10 are not taken for other fields such as orderratio1.
     */
    public static String formatInt(int number, boolean pad) {
        if (pad && number >= 0 && number < 10) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * The scheme of the project's winning rule (ranktype, basescoreratio, minscoreratio, sumtype):
     * taken from the open winning-rule page of the parent bill when there is one (its page id is in
     * the parent's cache under "winrulepageid"), else from the stored winning-rule component of
     * the project; null when the project has none.
     *
     * @param view a component page of the project (or of a bill sharing the project's id)
     */
    public static DynamicObject getWinruleSchemeObj(IFormView view) {
        if (null == view) {
            return null;
        }
        IFormView parentView = view.getParentView();
        DynamicObject schemeObj = null;
        if (null != parentView) {
            String pageId = SrcAppCache.get("winrulepageid", String.class, parentView);
            IFormView winrulePage = null == pageId ? null : view.getView(pageId);
            if (null != winrulePage) {
                schemeObj = getRef(winrulePage.getModel().getDataEntity(), "scheme");
            }
        }
        if (null == schemeObj) {
            long projectId = getProjectId(view);
            if (projectId > 0) {
                DynamicObject winruleObj = BusinessDataServiceHelper.loadSingle(projectId, WINRULE_ENTITY);
                if (null != winruleObj) {
                    schemeObj = getRef(winruleObj, "scheme");
                }
            }
        }
        if (null == schemeObj) {
            return null;
        }
        // The reference may hold only its id and name, so the whole scheme is loaded.
        return SrcPurListUtil.loadWhole(schemeObj);
    }

    /**
     * Whether the shares of the project's winners must be checked: not when the project's
     * winning rule says that no shares are allocated (ratio type "9").
     */
    public static boolean isNeedValidateOrderRatio(long projectId) {
        if (projectId <= 0) {
            return true;
        }
        DynamicObject winruleObj = BusinessDataServiceHelper.loadSingle(projectId, WINRULE_ENTITY);
        if (null == winruleObj) {
            return true;
        }
        return !RATIOTYPE_NONE.equals(winruleObj.getString("ratiotype"));
    }

    private static DynamicObject getRef(DynamicObject obj, String key) {
        if (null == obj || !hasProperty(obj, key)) {
            return null;
        }
        Object value = obj.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    private static long getProjectId(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        long id = SrcPurListUtil.getProjectFieldId(dataEntity);
        if (id > 0) {
            return id;
        }
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            return PdsCommonUtils.object2Long(dataEntity.getPkValue());
        }
        return PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue());
    }
}
