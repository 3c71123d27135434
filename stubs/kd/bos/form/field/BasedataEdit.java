/*
 * Stand-in of the host platform: the editor of a base data (reference) field. It keeps the F7
 * listeners; fireBeforeF7Select opens the picker as the user's click would and returns the event
 * with the filters the plug-ins set.
 */
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends ComboEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        addListener(new ViewDetailListener(listener));
    }

    /** Opens the F7 picker of the given row (-1 for a header field) as a click would. */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        IDataEntityProperty property = getModel().getProperty(getFieldKey());
        ListShowParameter parameter = new ListShowParameter();
        String refEntity = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
        parameter.setFormId(refEntity);
        parameter.setParentPageId(getView().getPageId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, row, property, parameter, "click");
        for (BeforeF7SelectListener listener : getListeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        return event;
    }

    /** Tells the listeners that rows were picked. */
    public void fireAfterF7Select() {
        for (AfterF7SelectListener listener : getListeners(AfterF7SelectListener.class)) {
            listener.afterF7Select(new AfterF7SelectEvent(this));
        }
    }

    /** Opens the detail of a picked row as a click would; returns the event (cancelled or not). */
    public BeforeF7ViewDetailEvent fireBeforeF7ViewDetail(Object pkId) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pkId);
        for (ViewDetailListener listener : getListeners(ViewDetailListener.class)) {
            listener.consumer.accept(event);
        }
        return event;
    }

    private static final class ViewDetailListener {

        private final Consumer<BeforeF7ViewDetailEvent> consumer;

        private ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> consumer) {
            this.consumer = consumer;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ViewDetailListener && ((ViewDetailListener) other).consumer == consumer;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(consumer);
        }
    }
}
