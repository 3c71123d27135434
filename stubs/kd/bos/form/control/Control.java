/*
 * Stand-in of the host platform: a control of a form. It keeps the listeners that plug-ins register,
 * so that a caller can fire the user's action (fireClick, fireItemClick, ...) through it. The stand-in
 * has no form layout, so the control classes form one chain (Control <- Container <- ... <- ReportList)
 * and a view hands out the last of them (kd.bos.standin.Controls): whatever class a plug-in casts a
 * control to, it gets one.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void setModel(IDataModel model) {
    }

    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The registered listeners of a kind. */
    public <T> List<T> getListeners(Class<T> kind) {
        List<T> result = new ArrayList<>();
        for (Object listener : listeners) {
            if (kind.isInstance(listener)) {
                result.add(kind.cast(listener));
            }
        }
        return result;
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }

    /** Fires a click, as the user's click on this control does. */
    public void fireClick() {
        for (ClickListener listener : getListeners(ClickListener.class)) {
            listener.click(new EventObject(this));
        }
    }

    /** Fires a click on a toolbar item: beforeItemClick, then itemClick unless one cancels. */
    public void fireItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : getListeners(ItemClickListener.class)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener listener : getListeners(ItemClickListener.class)) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }
}
