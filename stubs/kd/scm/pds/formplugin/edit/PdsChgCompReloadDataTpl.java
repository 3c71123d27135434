/* Replacement of the shared sourcing library: base of change-bill components that fill their data from the parent bill (reloadBillData, then reloadEntryData). */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * Base of the components of a change bill (project changes and the like). A component shows the
 * current values of what the change is about, taken from the parent bill (usually its
 * "project"), next to the new values the user enters. When the component's data is created, and
 * again whenever the operation "reloaddata" succeeds on it, the template reloads: first
 * {@link #reloadBillData()} fills the header, then {@link #reloadEntryData()} rebuilds the entry
 * rows, and the view is refreshed. Data loaded from the store (a saved change) is left as it was
 * saved.
 */
public class PdsChgCompReloadDataTpl extends AbstractBillPlugIn {

    /** Operation that makes the component take its data from the parent again. */
    protected static final String OP_RELOADDATA = "reloaddata";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        reloadData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (OP_RELOADDATA.equals(args.getOperateKey())
                && (args.getOperationResult() == null || args.getOperationResult().isSuccess())) {
            reloadData();
        }
    }

    /** Fills the header and then the entries from the parent, and shows the result. */
    protected void reloadData() {
        reloadBillData();
        reloadEntryData();
        getView().updateView();
    }

    /** Fills the component's header fields from the parent bill; nothing by default. */
    protected void reloadBillData() {
    }

    /** Rebuilds the component's entry rows from the parent bill; nothing by default. */
    protected void reloadEntryData() {
    }
}
