/*
 * Part of the host stand-in: the host's part in opening a form. It makes the view, gives it the
 * plug-ins (a form opened under a bill is kept as the bill's component: the bill's page cache holds
 * its page id under its form id followed by the bill's page id) and fires their events in the
 * host's order: preOpenForm, loadCustomControlMetas,
 * getEntityType, initialize, registerListener,
 * then afterLoadData (a bill opened by primary key, loaded from the store) or afterCreateNewData,
 * then beforeBindData and afterBindData; a bill view's "refresh" loads and binds it again (load).
 */
package kd.bos.standin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {

    private Host() {
    }

    /** Opens a bill of the entity: the stored one with this primary key, or a new one when pkId is null. */
    public static BillView openBill(String entityId, Object pkId, IFormPlugin... plugins) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setPkId(pkId);
        return (BillView) open(parameter, null, plugins);
    }

    /** Opens the bill list of an entity showing these fields, with these list plug-ins. */
    public static ListView openList(String billFormId, String listColumns, IFormPlugin... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return openList(parameter, listColumns, plugins);
    }

    public static ListView openList(ListShowParameter parameter, String listColumns, IFormPlugin... plugins) {
        ListView view = (ListView) open(parameter, null, plugins);
        for (String column : listColumns.split(",")) {
            if (!column.trim().isEmpty()) {
                view.getListColumns().add(column.trim());
            }
        }
        view.prepare();
        return view;
    }

    /** Opens a form as a child of the parent view (or of none), with these plug-ins. */
    public static FormView open(FormShowParameter parameter, IFormView parent, IFormPlugin... plugins) {
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        FormView view;
        if (parameter instanceof BillShowParameter) {
            view = new BillView((BillShowParameter) parameter);
        } else if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter);
        } else {
            view = new FormView(parameter);
        }
        for (IFormPlugin plugin : plugins) {
            view.addPlugin(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            if (preOpen.getCancelMessage() != null) {
                view.showMessage(preOpen.getCancelMessage());
            }
            return view;
        }
        SessionManager.getCurrent().put(parameter.getPageId(), view);
        if (parent instanceof IBillView) {
            // a page under a bill is one of its components: the bill's cache keeps its page id
            parent.getPageCache().put(parameter.getFormId() + parent.getPageId(), parameter.getPageId());
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(view.getModel().getDataEntityType());
        for (IFormPlugin plugin : plugins) {
            plugin.getEntityType(entityType);
        }
        if (entityType.getNewEntityType() != null) {
            ((AbstractFormDataModel) view.getModel()).setEntityType(entityType.getNewEntityType());
        }
        EventObject event = new EventObject(view);
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pkId == null ? null : MemoryStore.load(parameter.getFormId(), pkId);
        if (stored != null) {
            load(view, stored);
            return view;
        }
        view.getModel().createNewData();
        for (IFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(event);
        }
        bind(view, event);
        return view;
    }

    /**
     * Shows the stored bill in the view, as on opening it or on its "refresh": afterLoadData, then
     * beforeBindData and afterBindData.
     */
    public static void load(FormView view, DynamicObject stored) {
        ((AbstractFormDataModel) view.getModel()).setDataEntity(stored);
        EventObject event = new EventObject(view);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterLoadData(event);
        }
        bind(view, event);
    }

    private static void bind(FormView view, EventObject event) {
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(event);
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(event);
        }
    }
}
