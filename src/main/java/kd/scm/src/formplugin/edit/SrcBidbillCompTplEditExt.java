/*
 * Replaces the default detail view of the srcapply and source base-data fields with opening the
 * referenced bill. The listener registered on both fields cancels the platform's detail popup and
 * opens src_apply or src_demand for the selected primary key.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsHyperLinkUtils;

/**
 * 报价模板编辑界面扩展
 *
 */
public class SrcBidbillCompTplEditExt extends AbstractBillPlugIn implements Consumer<BeforeF7ViewDetailEvent> {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit srcapply = this.getControl("srcapply");
        if (null != srcapply) {
            srcapply.addBeforeF7ViewDetailListener(this);
        }
        BasedataEdit source = this.getControl("source");
        if (null != source) {
            source.addBeforeF7ViewDetailListener(this);
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent evt) {
        // The event source is the field that raised it. Its key picks the target bill type, and
        // any other key falls through untouched.
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        switch (basedataEdit.getKey()) {
            case "srcapply":
                // Cancelling first stops the default detail view, so only the target bill opens.
                evt.setCancel(true);
                PdsHyperLinkUtils.openTargetBill(this.getView(), "src_apply", PdsCommonUtils.object2Long(evt.getPkId()));
                break;
            case "source":
                evt.setCancel(true);
                PdsHyperLinkUtils.openTargetBill(this.getView(), "src_demand", PdsCommonUtils.object2Long(evt.getPkId()));
                break;
            default:
                break;
        }
    }
}
