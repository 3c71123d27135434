package kd.scm.src.common.util;

import kd.bos.form.IFormView;

/**
 * Leaves the page id of a component page in the cache of the bill that holds it, so that the bill
 * can reach the page later (for example src_project pushes its source type into the
 * "src_supplier_invite" page and its manage type into the "src_biddoc_src" page).
 */
public class SrcSaveDate2CacheUtil {

    /**
     * When the view (the page of component compKey) sits under a bill of entity parentEntityKey,
     * its page id is kept in that bill's cache under compKey followed by the bill's page id. The
     * nearest ancestor of that entity is used; under any other bill nothing is kept.
     *
     * @param view            the component page
     * @param compKey         the component key the page stands for
     * @param parentEntityKey the entity of the bill whose cache gets the page id
     */
    public static void saveDate2Cache(IFormView view, String compKey, String parentEntityKey) {
        if (null == view || null == compKey) {
            return;
        }
        IFormView parentView = view.getParentView();
        while (null != parentView) {
            if (null == parentEntityKey || parentEntityKey.equals(parentView.getEntityId())) {
                SrcAppCache.put(compKey + parentView.getPageId(), view.getPageId(), parentView);
                return;
            }
            parentView = parentView.getParentView();
        }
    }
}
