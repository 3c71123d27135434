/*
 * Exercises the re-bid rounds through the forms a user opens and through the negotiation audit
 * operation. setUp saves a project and a compete bill sharing one id, with one round row of status
 * "D". open() always saves a type "4" negotiation of round "2" before showing a form. Tests then
 * confirm a form or run audit and unaudit, and reload the compete bill's rounds or the quotes to
 * check what was written.
 */
package kd.scm.src.formplugin.vie;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** The bidding rounds as a user reaches them: the re-bid forms' confirm and the negotiation audit. */
class VieAgainConfirmTest {

    /**
     * Primary key of both the project and the compete bill, because the bill is built with the
     * project's id.
     */
    private long p;

    @BeforeEach
    void setUp() {
        reset();
        p = (Long) save("src_project", "bidstatus", "D").getPkValue();
        DynamicObject bill = build("src_competebill", "id", p, "bidstatus", "D", "bidtime", 10, "billno", "P1");
        row(bill, "entryentityturns", "seq", 1, "turns", "1", "vieturns", "1", "turnsbidstatus", "D");
        store(bill);
    }

    /**
     * Reloads the compete bill on each call, so assertions see what was stored and not a cached
     * copy.
     */
    private DynamicObjectCollection rounds() {
        return BusinessDataServiceHelper.loadSingle(p, "src_competebill").getDynamicObjectCollection("entryentityturns");
    }

    private FormView open(String formId, IFormPlugin... plugins) {
        // Every call adds another round "2" negotiation, so no test opens a form without one.
        save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("billid", p);
        return Host.open(parameter, Host.openBill("src_competebill", p), plugins);
    }

    /**
     * Runs audit or unaudit on the negotiation through the operation service, so whatever reacts
     * to the operation takes part, not only a single handler.
     */
    private static void operate(String operateKey, DynamicObject neg) {
        OperationServiceHelper.executeOperate(operateKey, "src_negotiatebill", new Object[] {neg.getPkValue()},
                OperateOption.create());
    }

    @Test
    void confirmOfTheRegionFormWritesTheBoundsOntoTheQuotesOfItsLine() {
        DynamicObject l1 = save("src_purlist", "seq", 1);
        DynamicObject l2 = save("src_purlist", "seq", 2);
        // Both quotes are in round "2" but on different lines; only the line edited in row 0
        // should receive bounds.
        DynamicObject q1 = save("src_purlistf7", "project", p, "purlist", l1, "supplier", 7L, "turns", "2");
        DynamicObject q2 = save("src_purlistf7", "project", p, "purlist", l2, "supplier", 7L, "turns", "2");
        FormView view = open("src_vie_again_region", new SrcVieAgainPlugin(), new SrcVieAgainRegionPlugin());

        view.getModel().setValue("viefrom", new BigDecimal("60"), 0);
        view.getModel().setValue("vieto", new BigDecimal("90"), 0);
        assertTrue(view.invokeOperation("confirm").isSuccess());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(q1.getPkValue(), "src_purlistf7");
        assertEquals(0, new BigDecimal("60").compareTo(saved.getBigDecimal("viefrom")));
        assertEquals(0, new BigDecimal("90").compareTo(saved.getBigDecimal("vieto")));
        assertNull(BusinessDataServiceHelper.loadSingle(q2.getPkValue(), "src_purlistf7").get("viefrom"));
    }

    @Test
    void confirmOfTheReBidFormRecordsTheNextRound() {
        FormView view = open("src_vie_again", new SrcVieAgainPlugin());

        // A non-zero duration lets confirm pass; the new round stores it as 20.
        view.getModel().setValue("turnsbidtime", 20);
        assertTrue(view.invokeOperation("confirm").isSuccess());

        DynamicObjectCollection rounds = rounds();
        assertEquals(2, rounds.size());
        // The new round takes the next number after the one already recorded ("1" to "2") and
        // starts in status "B".
        assertEquals("2", rounds.get(1).getString("vieturns"));
        assertEquals(20, rounds.get(1).getInt("turnsbidtime"));
        assertEquals("B", rounds.get(1).getString("turnsbidstatus"));
    }

    @Test
    void auditOfABiddingNegotiationAddsItsRoundAndUnauditTakesItBack() {
        // A type "1" negotiation's audit adds no round.
        operate("audit", save("src_negotiatebill", "project", p, "negotiatetype", "1", "turns", "2"));
        assertEquals(1, rounds().size());

        DynamicObject neg = save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2");
        operate("audit", neg);
        assertEquals(2, rounds().size());
        // The added round remembers the negotiation it came from, which is how unaudit later finds
        // it.
        assertEquals(neg.getPkValue(), rounds().get(1).getLong("srcbillid"));

        // Unaudit removes that round and puts status "D" back on both the remaining round and the
        // bill.
        operate("unaudit", neg);
        assertEquals(1, rounds().size());
        assertEquals("D", rounds().get(0).getString("turnsbidstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(p, "src_competebill").getString("bidstatus"));
    }
}
