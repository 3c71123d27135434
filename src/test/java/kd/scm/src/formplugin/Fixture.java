package kd.scm.src.formplugin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.AppParameters;
import kd.bos.standin.FileStore;
import kd.bos.standin.Host;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Permissions;
import kd.bos.standin.Services;
import kd.bos.standin.Sessions;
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
        FileStore.clear();
        Sessions.clear();
        SessionManager.getCurrent().clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /** A new object of the entity with these values (name, value, name, value, ...), not yet stored. */
    public static DynamicObject build(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /** Stores a new object of the entity with these values. */
    public static DynamicObject save(String entity, Object... values) {
        return store(build(entity, values));
    }

    /** Sets these values (name, value, ...) on the object and stores it. */
    public static DynamicObject store(DynamicObject obj, Object... values) {
        SaveServiceHelper.save(new DynamicObject[] {set(obj, values)});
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

    /** Opens the bill of the entity (the stored one with this primary key, or a new one when null) under the parent. */
    public static BillView openChild(String entity, Object pkId, IFormView parent, IFormPlugin... plugins) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pkId);
        return (BillView) Host.open(parameter, parent, plugins);
    }

    /** Closes the form the view last showed with this return data, as its user would. */
    public static void pick(FormView view, Object returnData) {
        FormView shown = Host.open(view.getLastShownForm(), view);
        shown.returnDataToParent(returnData);
        shown.close();
    }

    /** The extension handler registered under the name, as the factory hands it out. */
    public static <T> T handler(String name) {
        return ExtPluginFactory.getInstance().getExtPluginInstance(name);
    }

    /** The ids of the entity's rows that pass the "qfilter" of an extension filter's answer. */
    public static Set<Object> idsPassing(String entity, Map<String, Object> filterMap) {
        QFilter filter = (QFilter) filterMap.get("qfilter");
        return idsPassing(entity, filter == null ? null : filter.toArray());
    }

    /** The ids of the entity's rows that pass all these filters. */
    public static Set<Object> idsPassing(String entity, QFilter... filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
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
