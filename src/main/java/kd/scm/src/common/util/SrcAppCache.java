package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Values that the pages of one sourcing bill share: each value is kept in the cache of the view it
 * belongs to (usually the parent bill's view), so that a component page can leave its page id there
 * and the bill, or another component, can find the page again.
 */
public class SrcAppCache {

    /** Prefix of the keys in the view's page cache, so that they do not clash with the plug-ins' own keys. */
    private static final String KEY_PREFIX = "srcappcache_";

    /**
     * Keeps the value under the key in the cache of the view. Nothing is kept for a missing view or
     * key.
     */
    public static void put(String key, String value, IFormView view) {
        if (null == view || null == key) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        if (null == value) {
            pageCache.remove(KEY_PREFIX + key);
        } else {
            pageCache.put(KEY_PREFIX + key, value);
        }
    }

    /**
     * The value kept under the key in the cache of the view, converted to the class asked for
     * (String, Long, Integer or Boolean), or null when nothing is kept there.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> clazz, IFormView view) {
        if (null == view || null == key) {
            return null;
        }
        String value = view.getPageCache().get(KEY_PREFIX + key);
        if (null == value || null == clazz || String.class.equals(clazz) || Object.class.equals(clazz)) {
            return (T) value;
        }
        if (Long.class.equals(clazz)) {
            return (T) Long.valueOf(value.trim());
        }
        if (Integer.class.equals(clazz)) {
            return (T) Integer.valueOf(value.trim());
        }
        if (Boolean.class.equals(clazz)) {
            return (T) Boolean.valueOf("1".equals(value.trim()) || Boolean.parseBoolean(value.trim()));
        }
        return (T) value;
    }

    /**
     * The data of another component of the same bill. When the component's page is open (its page
     * id was left in the parent's cache under the component key, alone or followed by the parent's
     * page id, or the component library finds it), the page's current data is returned; otherwise
     * the component's stored data, which shares the bill's id, is loaded.
     *
     * @param view      a component page of the bill
     * @param billId    the bill's id, or null to take it from the parent view
     * @param compKey   the entity of the other component, e.g. src_project_base
     */
    public static DynamicObject getOtherCompObjByCache(IFormView view, Object billId, String compKey) {
        if (null == view || null == compKey) {
            return null;
        }
        IFormView parentView = view.getParentView();
        if (null != parentView) {
            String pageId = get(compKey, String.class, parentView);
            if (null == pageId) {
                pageId = get(compKey + parentView.getPageId(), String.class, parentView);
            }
            IFormView compView = null == pageId ? ComponentUtils.getCompViewByParentView(parentView, compKey)
                    : view.getView(pageId);
            if (null != compView && null != compView.getModel()) {
                return compView.getModel().getDataEntity(true);
            }
        }
        Object id = billId;
        if (null == id && null != parentView) {
            id = parentView.getModel().getDataEntity().getPkValue();
        }
        if (PdsCommonUtils.object2Long(id) <= 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, compKey);
    }
}
