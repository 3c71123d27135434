package kd.scm.src.formplugin.bidchange;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;

/**
 * 变更单据插件基类
 * <p>
 * Base of the bill plug-ins of the bid change bills (src_bidchange, src_batchdecision and the
 * supplier-side change bills). A change bill is laid out from a change template of components, so
 * the base is the component-template bill plug-in; the change plug-ins extend it and call the base
 * first in every event. F7 selections of a change bill go through {@link #beforeF7Select}, which
 * the change plug-ins narrow for their own fields.
 */
public class SrcBidChangePlugin extends PdsBillCompTplEdit {

    /**
     * F7 selection on a change bill. The base narrows no field: a subclass that registers itself
     * as the F7 listener of a field filters that field's list and calls this first.
     *
     * @param evt the F7 selection event
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
