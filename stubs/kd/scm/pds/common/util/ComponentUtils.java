/*
 * Replacement of the shared sourcing library: the component views of a bill. A component is a form
 * shown inside the bill's view, as its child view; the bill's page cache keeps the component's page
 * id under the component's key followed by the bill's page id (or under the key alone).
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class ComponentUtils {

    /** The open view of the bill's component, or null when the component is not shown. */
    public static IFormView getCompViewByParentView(IFormView parentView, String compKey) {
        if (parentView == null || compKey == null) {
            return null;
        }
        IPageCache pageCache = parentView.getPageCache();
        if (pageCache == null) {
            return null;
        }
        for (String key : new String[] {compKey + parentView.getPageId(), compKey}) {
            String pageId = pageCache.get(key);
            if (pageId == null || pageId.trim().isEmpty()) {
                continue;
            }
            IFormView compView = parentView.getView(pageId);
            if (compView != null) {
                return compView;
            }
        }
        return null;
    }

    /**
     * The views that show the bill's purchase list: its open purchase-list components, or, for a
     * bill that shows none (one that keeps its purchase list in its own entry), the bill's view.
     */
    public static List<IFormView> getPurlistViews(IFormView view) {
        List<IFormView> views = new ArrayList<>();
        if (view == null) {
            return views;
        }
        for (String compKey : TemplateUtil.getPurListCompKeySet()) {
            IFormView compView = getCompViewByParentView(view, compKey);
            if (compView != null && !views.contains(compView)) {
                views.add(compView);
            }
        }
        if (views.isEmpty()) {
            views.add(view);
        }
        return views;
    }
}
