/* Stand-in of the host platform: the events the host fires on a form plug-in. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    default String getPluginName() {
        return getClass().getName();
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void initialize() {
    }

    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void registerListener(EventObject e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    default void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    default void closedCallBack(ClosedCallBackEvent evt) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void customEvent(CustomEventArgs e) {
    }
}
