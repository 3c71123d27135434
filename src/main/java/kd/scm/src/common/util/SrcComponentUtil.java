package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the component pages of a sourcing bill.
 */
public class SrcComponentUtil {

    /**
     * The open page of the bill's component compKey, or null when it is not open. The page is
     * looked up as the component library does, by the page id that the component left in the bill's
     * cache (SrcSaveDate2CacheUtil, SrcAppCache).
     */
    public static IFormView getComponentView(IFormView view, String compKey) {
        return ComponentUtils.getCompViewByParentView(view, compKey);
    }

    /**
     * The manage type of the project a page belongs to ("1" by project, "2" by package, "3" by
     * bid package): read from the page or the nearest parent that holds it, else from the stored
     * project. Null when the project is not known.
     */
    public static String getManagetype(IFormView view) {
        IFormView current = view;
        while (null != current) {
            DynamicObject dataEntity = current.getModel().getDataEntity();
            if (hasProperty(dataEntity, "managetype")) {
                String manageType = dataEntity.getString("managetype");
                if (!manageType.isEmpty()) {
                    return manageType;
                }
            }
            current = current.getParentView();
        }
        long projectId = getProjectId(view);
        if (projectId <= 0) {
            return null;
        }
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "managetype",
                new QFilter("id", "=", projectId).toArray());
        return null == projectObj ? null : projectObj.getString("managetype");
    }

    /** The project of a page: its project field or "project" parameter, else its parent bill's id. */
    private static long getProjectId(IFormView view) {
        if (null == view) {
            return 0L;
        }
        long id = SrcPurListUtil.getProjectFieldId(view.getModel().getDataEntity());
        if (id > 0) {
            return id;
        }
        long paramId = PdsCommonUtils.object2Long(view.getFormShowParameter().getCustomParam("project"));
        if (paramId > 0) {
            return paramId;
        }
        IFormView parentView = view.getParentView();
        return null == parentView ? 0L : PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue());
    }
}
