/* Stand-in of the host platform: the open form views of the session, by page id. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public void clear() {
        views.clear();
    }
}
