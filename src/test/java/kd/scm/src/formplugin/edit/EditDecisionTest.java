/*
 * Drives the decision bill's edit plugins through bill views opened by Host and checks what they
 * show, what they refuse and which forms they open. Each test starts from reset() and a stored
 * src_decision record. It then saves the records the plugin reads, such as the pay config, the
 * decision result, the source class and the flow config, before the view opens. The quick-purchase
 * case also passes an EditCompareTest.Operations recorder, so operations the plugin runs on the
 * parent can be checked after a dialog closes.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class EditDecisionTest {

    /**
     * Rebuilt by setUp for each test; other records reuse its primary key as their id or project.
     */
    private DynamicObject decision;

    @BeforeEach
    void setUp() {
        reset();
        decision = save("src_decision", "billno", "DC1", "billstatus", "C", "isdecisionresult", true,
                "isneedinvite2", "1");
    }

    private BillView open(Object plugin) {
        // The cast is needed because the helper takes Object but Host.openBill expects an
        // IFormPlugin.
        return Host.openBill("src_decision", decision.getPkValue(), (kd.bos.form.plugin.IFormPlugin) plugin);
    }

    @Test
    void awardShowsBondReturnAndNotifiesSuppliersOnlyAfterAPassingResolution() {
        // The pay config takes the decision's key as its id, which ties it to this decision; with
        // fee way C020702 the returnbond control is expected to be visible.
        save("src_paymanage_cfg", "id", decision.getPkValue(), "feeway", save("bd_feeway", "number", "C020702"));
        DynamicObject result = save("src_decision_result", "id", decision.getPkValue(), "resultstatus", "C");
        BillView view = open(new SrcDecisionEdit());
        assertTrue(view.isVisible("returnbond"));

        // While resultstatus is C, the notice is refused, a message is left and no form is shown.
        assertFalse(view.invokeOperation("noticesup").isSuccess());
        assertEquals("该项目的决议状态为不通过, 不允许通知供应商。", view.getLastMessage());
        assertNull(view.getLastShownForm());

        // Saving A through SaveServiceHelper lets the view, which is already open, see the new
        // status on the next operation without being reopened.
        result.set("resultstatus", "A");
        result.set("istemppush", true);
        result.set("tempreason", "urgent");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {result});
        assertTrue(view.invokeOperation("noticesup").isSuccess());
        FormShowParameter notice = view.getLastShownForm();
        assertEquals("src_decisionnotice", notice.getFormId());
        assertEquals("WIN", notice.getCustomParam("letterstype"));
    }

    @Test
    void bondReturnStaysHiddenForCashFeesAndSubmitRemindsOfThePreAwardNotice() {
        save("src_paymanage_cfg", "id", decision.getPkValue(), "feeway", save("bd_feeway", "number", "C020701"));
        BillView view = open(new SrcDecisionEdit());
        assertFalse(view.isVisible("returnbond"));

        view.getModel().setValue("isdecisionresult", false);
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("定标提交成功，请及时发送预中标通知给供应商。", view.getLastMessage());
    }

    @Test
    void quickPurchaseShowsTenderingAndAsksForSuppliersUntilTheListHasOne() {
        DynamicObject quick = save("pds_sourceclass", "number", "C011404");
        DynamicObject flow = save("pds_flowconfig", "number", "F1", "tendertype", "2");
        decision.set("sourceclass", quick);
        decision.set("srctype", flow);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {decision});
        // A purchase-list row with no supplier is what makes the plugin open src_addsupplier on
        // load, as asserted below.
        save("src_purlistf7", "project", decision.getPkValue(), "supplier", null);
        EditCompareTest.Operations ops = new EditCompareTest.Operations();
        BillView view = Host.openBill("src_decision", decision.getPkValue(), new SrcDecisionQuickEdit(), ops);

        assertTrue(view.isVisible("bar_tender"));
        assertFalse(view.isVisible("bar_allopen"));
        assertTrue(view.isVisible("addsupplier"));
        assertEquals("src_addsupplier", view.getLastShownForm().getFormId());

        view.getControl("tbmain").fireItemClick("bar_tender", "");
        FormShowParameter tender = view.getLastShownForm();
        assertEquals("src_tenderbill_quick", tender.getFormId());
        assertEquals(decision.getPkValue(), tender.getCustomParam("projectId"));
        FormView dialog = Host.open(tender, view);
        // Closing without returned data must not trigger any parent operation; only the dialog
        // that returns data before closing leads to exactly one refresh.
        dialog.close();
        assertTrue(ops.done.isEmpty());
        dialog = Host.open(tender, view);
        dialog.returnDataToParent("done");
        dialog.close();
        assertEquals(java.util.Collections.singletonList("refresh"), ops.done);
    }
}
