/*
 * Replacement of the shared sourcing library: the base of extension handlers found by name
 * (ExtPluginFactory). Handlers that check a push or answer a closed dialog override validate or
 * callBack; the others keep these no-ops.
 */
package kd.scm.pds.common.extplugin;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public interface IExtendPlugin extends Serializable {

    /** Checks the selected rows before an operation; cancels args to stop it. */
    default void validate(IFormView view, BeforeDoOperationEventArgs args, DynamicObjectCollection rows, Boolean isFAJB) {
    }

    /** Answers a dialog closed on the view. */
    default void callBack(IFormView view, ClosedCallBackEvent evt) {
    }
}
