package kd.scm.src.formplugin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.AppParameters;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Permissions;
import kd.bos.standin.Services;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** Seeds the store and reaches plug-ins as the host would; every test starts from reset(). */
public final class Fixture {

    public static final long USER = 1001L;

    private Fixture() {
    }

    public static void reset() {
        MemoryStore.clear();
        Services.clear();
        Permissions.clear();
        AppParameters.clear();
        SessionManager.getCurrent().clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /** A new object of the entity with these values (name, value, name, value, ...), not yet stored. */
    public static DynamicObject build(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /** Stores a new object of the entity with these values. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = build(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Appends a row with these values to an entry of the object. */
    public static DynamicObject row(DynamicObject obj, String entry, Object... values) {
        return set(obj.getDynamicObjectCollection(entry).addNew(), values);
    }

    private static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** The extension handler registered under the name, as the factory hands it out. */
    public static <T> T handler(String name) {
        return ExtPluginFactory.getInstance().getExtPluginInstance(name);
    }

    /** The ids of the entity's rows that pass the "qfilter" of an extension filter's answer. */
    public static Set<Object> idsPassing(String entity, Map<String, Object> filterMap) {
        QFilter filter = (QFilter) filterMap.get("qfilter");
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray())) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static Set<Object> ids(DynamicObject... objs) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
