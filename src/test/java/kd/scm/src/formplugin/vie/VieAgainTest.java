/*
 * Covers setting up another bidding round: the re-bid and region forms, the confirm handlers
 * registered for re-bid objects, and the audit and unaudit handlers of negotiations. setUp saves a
 * project and a compete bill with the same id, an opening date T, a duration of 10 and two
 * added-time counts, and no rounds. The form tests open views bound to that bill. Handler tests
 * instead pass built objects or a context straight to handlers looked up by name, then reload the
 * compete bill to check rounds, dates and status.
 */
package kd.scm.src.formplugin.vie;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.formplugin.Fixture;

/** Setting up another bidding round: the re-bid forms, their confirm handlers and the negotiation audit. */
class VieAgainTest {

    /**
     * One fixed instant used for every opening date, so date assertions compare exact values.
     */
    private static final Date T = new Date(1700000000000L);

    private long p;

    @BeforeEach
    void setUp() {
        reset();
        // Project and compete bill are saved with the same id, so handlers can reach the bill from
        // the project.
        p = (Long) save("src_project", "bidstatus", "D", "vietype", "A", "viepattern", "1", "taxtype", "1")
                .getPkValue();
        save("src_competebill", "id", p, "bidstatus", "D", "vietype", "A", "viepattern", "1", "taxtype", "1",
                "bidtime", 10, "opendate", T, "addtimecount", 2, "billno", "P1");
    }

    private DynamicObject competeBill() {
        return BusinessDataServiceHelper.loadSingle(p, "src_competebill");
    }

    /**
     * Both custom parameters carry the project id; the forms may read either.
     */
    private FormView open(String formId, IFormPlugin... plugins) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("billid", p);
        parameter.setCustomParam("srcbillid", p);
        return Host.open(parameter, Host.openBill("src_competebill", p), plugins);
    }

    /** A re-bid object of the project for this round. */
    private DynamicObject vieAgain(String entity, String vieturns) {
        // Built but not saved, so handlers receive it in the same way as unsaved form data: round
        // "1", opening date T, 30 minutes and status "B".
        return build(entity, "project", BusinessDataServiceHelper.loadSingle(p, "src_project"), "entryid", 0L,
                "turns", "1", "vieturns", vieturns, "turnsopendate", T, "turnsbidtime", 30, "turnsbidstatus", "B");
    }

    /**
     * Runs every handler registered under the interface name, in the order the factory returns
     * them, on the same object, standing in for the form's confirm.
     */
    private static void confirm(DynamicObject vieAgain) {
        List<ISrcVieAgainConfirmHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstances("ISrcVieAgainConfirmHandler");
        for (ISrcVieAgainConfirmHandler handler : handlers) {
            handler.process(vieAgain);
        }
    }

    @Test
    void vieAgainFormShowsTheNextRoundAndRefusesAStartWithoutDuration() {
        DynamicObject bill = competeBill();
        // One finished round with a duration of 15; the form is expected to copy this duration
        // into the next round.
        row(bill, "entryentityturns", "seq", 1, "turns", "1", "vieturns", "1", "turnsbidstatus", "D",
                "turnsbidtime", 15);
        store(bill);
        save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2");

        FormView view = open("src_vie_again", new SrcVieAgainPlugin());

        assertTrue(view.isVisible("confirm"));
        // The round and the re-bid number both come from the round "2" negotiation and the one
        // earlier round, while status "B" is preset.
        assertEquals("2", view.getModel().getDataEntity().getString("turns"));
        assertEquals("2", view.getModel().getDataEntity().getString("vieturns"));
        assertEquals(15, view.getModel().getDataEntity().getInt("turnsbidtime"));
        assertEquals("B", view.getModel().getDataEntity().getString("turnsbidstatus"));
        view.getModel().setValue("turnsopendate", T);
        // A duration of 0 is refused with a message even when a date is given; after a valid 20,
        // confirm succeeds and closes the form.
        view.getModel().setValue("turnsbidtime", 0);
        assertFalse(view.invokeOperation("confirm").isSuccess());
        assertEquals("竞价时长(分钟)不能为0。", view.getLastMessage());

        view.getModel().setValue("turnsbidtime", 20);
        assertTrue(view.invokeOperation("confirm").isSuccess());
        assertTrue(view.isClosed());
    }

    @Test
    void vieAgainFormHidesConfirmBeforeAnyNegotiationAndLocksARunningRound() {
        FormView view = open("src_vie_again", new SrcVieAgainPlugin());
        // Without a negotiation the confirm button is hidden, while the date stays editable.
        assertFalse(view.isVisible("confirm"));
        assertTrue(view.isEnabled("turnsopendate"));

        save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2");
        DynamicObject bill = competeBill();
        // A round "2" row in status "C" exists for the negotiation's round, so the form hides
        // confirm and locks the date and duration.
        row(bill, "entryentityturns", "seq", 1, "turns", "2", "vieturns", "1", "turnsbidstatus", "C");
        store(bill);
        view = open("src_vie_again", new SrcVieAgainPlugin());

        assertFalse(view.isVisible("confirm"));
        assertFalse(view.isEnabled("turnsopendate"));
        assertFalse(view.isEnabled("turnsbidtime"));
    }

    @Test
    void regionFormTakesTheBestQuoteOfEachLineAsTheBoundOfTheNextRound() {
        save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2");
        DynamicObject line = save("src_purlist", "seq", 1);
        // Two quotes on one line with tax prices 100 and 90 and different entry statuses; the
        // region form must give one row for the line.
        save("src_purlistf7", "project", p, "purlist", line, "supplier", 7L, "turns", "2", "entrystatus", "C",
                "taxprice", new BigDecimal("100"), "viefrom", new BigDecimal("50"));
        save("src_purlistf7", "project", p, "purlist", line, "supplier", 8L, "turns", "2", "entrystatus", "D",
                "taxprice", new BigDecimal("90"), "viefrom", new BigDecimal("50"));

        FormView view = open("src_vie_again_region", new SrcVieAgainPlugin(), new SrcVieAgainRegionPlugin());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(line.getPkValue(), rows.get(0).getDynamicObject("purlist").getPkValue());
        // The upper bound becomes 90, the lower of the two tax prices; the lower bound comes from
        // the quotes' stored 50.
        assertEquals(0, new BigDecimal("90").compareTo(rows.get(0).getBigDecimal("vieto")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(0).getBigDecimal("viefrom")));
    }

    @Test
    void confirmOfASecondRoundRecordsTheFirstAndOpensTheNewOne() {
        // The bill has no rounds yet, so confirming round "2" first records round "1" as "E",
        // using the bill's opening date T, and then appends round "2".
        confirm(vieAgain("src_vie_again", "2"));

        DynamicObject bill = competeBill();
        DynamicObjectCollection rounds = bill.getDynamicObjectCollection("entryentityturns");
        assertEquals(2, rounds.size());
        assertEquals("E", rounds.get(0).getString("turnsbidstatus"));
        assertEquals(T, rounds.get(0).getDate("turnsopendate"));
        assertEquals("2", rounds.get(1).getString("vieturns"));
        assertEquals("B", rounds.get(1).getString("turnsbidstatus"));
        // The bill takes the new round's opening date and its 30-minute duration, and its
        // added-time count goes from 2 back to 0.
        assertEquals(T, bill.getDate("opendate"));
        assertEquals(30, bill.getInt("bidtime"));
        assertEquals(0, bill.getInt("addtimecount"));
    }

    @Test
    void aFirstRoundIsTakenFromTheFormAndALaterRoundClosesTheEarlierOnes() {
        // Re-bid "1" on an empty bill creates one round taken straight from the object: 30
        // minutes, status "B".
        confirm(vieAgain("src_vie_again", "1"));

        DynamicObjectCollection rounds = competeBill().getDynamicObjectCollection("entryentityturns");
        assertEquals(1, rounds.size());
        assertEquals(30, rounds.get(0).getInt("turnsbidtime"));
        assertEquals("B", rounds.get(0).getString("turnsbidstatus"));

        // Re-bid "3" sets the earlier round to "E" and appends one row, giving two rows and not
        // three.
        confirm(vieAgain("src_vie_again", "3"));
        rounds = competeBill().getDynamicObjectCollection("entryentityturns");
        assertEquals(2, rounds.size());
        assertEquals("E", rounds.get(0).getString("turnsbidstatus"));
        assertEquals("3", rounds.get(1).getString("vieturns"));
    }

    @Test
    void confirmOfARegionFormSetsTheRangeOfTheLinesQuotedInTheRound() {
        DynamicObject line = save("src_purlist", "seq", 1);
        DynamicObject quote = save("src_purlistf7", "project", p, "purlist", line, "supplier", 7L, "turns", "1");
        // A region object for round "1" with one line whose range is 10 to 20; the quote of that
        // line in round "1" must receive it.
        DynamicObject bill = vieAgain("src_vie_again_region", "3");
        row(bill, "entryentity", "purlist", line, "viefrom", new BigDecimal("10"), "vieto", new BigDecimal("20"));

        confirm(bill);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "src_purlistf7");
        assertEquals(0, BigDecimal.TEN.compareTo(saved.getBigDecimal("viefrom")));
        assertEquals(0, new BigDecimal("20").compareTo(saved.getBigDecimal("vieto")));
    }

    @Test
    void auditOfABiddingNegotiationOpensTheNextRoundOfItsTurn() {
        DynamicObject neg = save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2");
        ExtPluginContext context = new ExtPluginContext();
        // Handlers of this kind read the negotiation from the context's bill object.
        context.setBillObj(neg);

        Fixture.<IExtPluginHandler>handler("SrcNegAuditVieAgainHandler").process(context);

        DynamicObject bill = competeBill();
        // Audit of a type "4" negotiation clears the bill's opening date and resets the added-time
        // count to 0.
        assertNull(bill.getDate("opendate"));
        assertEquals(0, bill.getInt("addtimecount"));
        DynamicObjectCollection rounds = bill.getDynamicObjectCollection("entryentityturns");
        // The last round takes the negotiation's round "2" for both its round and re-bid number,
        // and keeps the negotiation's id.
        assertEquals("2", rounds.get(rounds.size() - 1).getString("vieturns"));
        assertEquals("2", rounds.get(rounds.size() - 1).getString("turns"));
        assertEquals(neg.getPkValue(), rounds.get(rounds.size() - 1).getLong("srcbillid"));
    }

    @Test
    void unauditOfABiddingNegotiationDropsItsRoundsAndEndsTheLastRound() {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(save("src_negotiatebill", "project", p, "negotiatetype", "4", "turns", "2"));
        DynamicObject bill = competeBill();
        // Three rounds: a finished one from another source bill, one in status "C", and one
        // created by this negotiation.
        row(bill, "entryentityturns", "seq", 1, "vieturns", "1", "turnsbidstatus", "E", "srcbillid", 5L);
        row(bill, "entryentityturns", "seq", 2, "vieturns", "2", "turnsbidstatus", "C");
        row(bill, "entryentityturns", "seq", 3, "vieturns", "3", "srcbillid", context.getBillObj().getPkValue());
        bill.set("bidstatus", "C");
        store(bill);

        Fixture.<IExtPluginHandler>handler("SrcNegUnAuditVieAgainHandler").process(context);

        // Two round rows remain, so only the row linked to this negotiation is removed.
        assertEquals(2, QueryServiceHelper.query("src_vie_turns", "id", null).size());
        DynamicObjectCollection rounds = competeBill().getDynamicObjectCollection("entryentityturns");
        assertEquals("E", rounds.get(0).getString("turnsbidstatus"));
        // The round left last goes from "C" to "D", and the bill's status goes from "C" to "D".
        assertEquals("D", rounds.get(1).getString("turnsbidstatus"));
        assertEquals("D", competeBill().getString("bidstatus"));
    }

    @Test
    void negotiationsOfOtherTypesLeaveTheBiddingAlone() {
        ExtPluginContext context = new ExtPluginContext();
        // Type "1" differs from the type "4" used elsewhere; its audit must leave the opening date
        // at T and add no rounds.
        context.setBillObj(save("src_negotiatebill", "project", p, "negotiatetype", "1", "turns", "2"));

        Fixture.<IExtPluginHandler>handler("SrcNegAuditVieAgainHandler").process(context);

        assertEquals(T, competeBill().getDate("opendate"));
        assertEquals(0, competeBill().getDynamicObjectCollection("entryentityturns").size());
    }
}
