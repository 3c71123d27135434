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
 * and the bill, or another component, can find the page again. The keys are those the component
 * library reads (ComponentUtils): a component's page id under its key followed by the bill's page id.
 */
public class SrcAppCache {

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
            pageCache.remove(key);
        } else {
            pageCache.put(key, value);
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
        String value = view.getPageCache().get(key);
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
     * The data of another component of the same bill. When the component's page is open (the
     * component library finds it in the parent's cache), the page's current data is returned;
     * otherwise the component's stored data, which shares the bill's id, is loaded.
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
            IFormView compView = ComponentUtils.getCompViewByParentView(parentView, compKey);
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
