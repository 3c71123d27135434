/*
 * Tests how a bidding gets started, both by hand on the start form and by the two scheduled tasks,
 * against a fixed clock. setUp resets the fixture, freezes the time at NOW and stores the business
 * node that every compete bill points at. project() then stores a project and a compete bill that
 * share one id, so a single id p can load either entity. The start form is opened over the stored
 * compete bill, and the tasks are looked up by name and run with a PdsAutoTaskContext. The last
 * test runs the plan task and then the auto-start task on one context, so the ids the first task
 * hands on reach the second.
 */
package kd.scm.src.formplugin.vie;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Clock;
import kd.bos.standin.Host;
import kd.bos.standin.Operations;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.src.formplugin.Fixture;

/** Starting a bidding: by hand on the start form, and by the scheduled tasks. */
class VieStartTest {

    /**
     * A fixed instant, so that every offset built by minutes() and every stored date can be
     * compared with assertEquals.
     */
    private static final Date NOW = new Date(1700000000000L);

    private DynamicObject node;

    @BeforeEach
    void setUp() {
        reset();
        Clock.set(NOW);
        node = save("pds_biznode", "number", "COMPETE");
    }

    @AfterEach
    void tearDown() {
        // Clears the clock that setUp set, after each test.
        Clock.set(null);
    }

    private static Date minutes(int minutes) {
        // The 60000L makes the product a long, so minutes(10) is NOW plus 600000 ms and
        // minutes(-60 * 24) is NOW less 86400000 ms.
        return new Date(NOW.getTime() + minutes * 60000L);
    }

    /** A project and its compete bill (same id), ready to start by itself at the open date. */
    private long project(int bidTime, Date openDate) {
        // The generated key of the project is reused as the compete bill's id, and the tests rely
        // on that link.
        long id = (Long) save("src_project", "bidstatus", "B").getPkValue();
        save("src_competebill", "id", id, "bidstatus", "B", "bidtime", bidTime, "opendate", openDate,
                "autoconfirm", "1", "currentnode", node, "billno", "P" + id);
        return id;
    }

    private static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static void run(String task, PdsAutoTaskContext context) {
        // Looks up the task executor registered under the given name and runs it once with the
        // given context.
        Fixture.<IPdsAutoTaskExecutor>handler(task).execute(context);
    }

    private static FormView startForm(long p) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_vie_start");
        parameter.setCustomParam("billid", p);
        // The start form gets the bill id as the custom parameter "billid" and opens over the
        // compete bill with that id.
        return Host.open(parameter, Host.openBill("src_competebill", p), new SrcVieStartPlugin());
    }

    @Test
    void startFormShowsTheFirstRoundAndItsConfirmStartsTheBidding() {
        // No open date is set, so nothing starts until the form is confirmed; the bid time of 10
        // is expected back as the round's turnsbidtime.
        long p = project(10, null);
        DynamicObject quote = save("tnd_quotebill", "project", p, "turns", "1", "bidstatus", "B");
        DynamicObject detail = save("src_purlistf7", "parentid", quote.getPkValue(), "bidstatus", "B");

        FormView view = startForm(p);

        DynamicObject form = view.getModel().getDataEntity();
        assertEquals("1", form.getString("turns"));
        assertEquals("1", form.getString("vieturns"));
        assertEquals(10, form.getInt("turnsbidtime"));
        assertTrue(view.invokeOperation("confirm").isSuccess());
        assertEquals("C", load(p, "src_competebill").getString("bidstatus"));
        // The end date is the confirm time plus the bid time: NOW plus 10 minutes.
        assertEquals(minutes(10), load(p, "src_competebill").getDate("enddate"));
        assertEquals("C", load(quote.getPkValue(), "tnd_quotebill").getString("bidstatus"));
        assertEquals("C", load(detail.getPkValue(), "src_purlistf7").getString("bidstatus"));
        assertTrue(Operations.requested("pds_sendmessage", "bidstart").contains(p));
        // The confirm operation also closes the start form.
        assertTrue(view.isClosed());
    }

    @Test
    void startOfALaterRoundStartsTheRoundAndOnlyTheQuotesOfIt() {
        long p = project(10, null);
        DynamicObject bill = load(p, "src_competebill");
        // A second round with its own duration of 5, so that the round's end date can be told
        // apart from the bill-level bid time of 10.
        row(bill, "entryentityturns", "seq", 1, "turns", "2", "vieturns", "2", "turnsbidstatus", "B",
                "turnsbidtime", 5);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject old = save("tnd_quotebill", "project", p, "turns", "1", "vieturns", "1", "bidstatus", "B");
        DynamicObject current = save("tnd_quotebill", "project", p, "turns", "2", "vieturns", "2", "bidstatus", "B");
        FormView view = startForm(p);
        // The form picks round "2" from the rounds entry, not the "1" it shows for a bill without
        // rounds.
        assertEquals("2", view.getModel().getDataEntity().getString("vieturns"));

        view.invokeOperation("confirm");

        DynamicObject round = load(p, "src_competebill").getDynamicObjectCollection("entryentityturns").get(0);
        assertEquals("C", round.getString("turnsbidstatus"));
        // The round ends after its own 5 minutes, not after the bill's 10.
        assertEquals(minutes(5), round.getDate("turnsenddate"));
        assertEquals("C", load(current.getPkValue(), "tnd_quotebill").getString("bidstatus"));
        // The round-1 quote keeps status B, so only the quotes whose round matches the started one
        // are switched.
        assertEquals("B", load(old.getPkValue(), "tnd_quotebill").getString("bidstatus"));
    }

    @Test
    void autoStartStartsTheProjectsDueNowAndLogsThoseThatFailTheCheck() {
        // Three cases: opening in 3 minutes, opening in 30 minutes, and opening now with a bid
        // time of 0.
        long due = project(10, minutes(3));
        long later = project(10, minutes(30));
        long noDuration = project(0, NOW);

        run("SrcVieAutoStartService", new PdsAutoTaskContext());

        assertEquals("C", load(due, "src_competebill").getString("bidstatus"));
        // The started project's open date is moved from minutes(3) back to NOW.
        assertEquals(NOW, load(due, "src_competebill").getDate("opendate"));
        assertTrue(Operations.requested("pds_sendmessage", "bidstart").contains(due));
        assertEquals("B", load(later, "src_competebill").getString("bidstatus"));
        // This project is already due but fails the check for its bid time of 0, so it stays B and
        // a log row is written instead.
        assertEquals("B", load(noDuration, "src_competebill").getString("bidstatus"));
        DynamicObject log = QueryServiceHelper.queryOne("pds_bizoplog", "optype,reason",
                new QFilter("project", "=", noDuration).toArray());
        assertEquals("寻源自动启动竞价校验失败。", log.getString("optype"));
        // This is the same reason text that the start verifier returns for a bid time of 0 in
        // VieStatusTest.
        assertEquals("该项目未设置竞价时长，请设置后再启动竞价。", log.getString("reason"));
    }

    @Test
    void autoStartAlsoStartsTheProjectsHandedOnByTheTaskBeforeIt() {
        long later = project(10, minutes(30));
        PdsAutoTaskContext context = new PdsAutoTaskContext();
        // Handle ids in the ext context name projects to start whether or not their open date has
        // come; this one opens 30 minutes from now.
        context.getExtContext().setHandleIds(Collections.singleton(later));

        run("SrcVieAutoStartService", context);

        assertEquals("C", load(later, "src_competebill").getString("bidstatus"));
    }

    @Test
    void planTaskOpensTheRoundDueNowVoidsTheMissedOneAndHandsTheProjectOn() {
        // The bill is in status D and is set to start by plan. Its two plan rows open at
        // minutes(-10) with 5 minutes and at NOW with 20 minutes.
        long p = project(10, minutes(-60));
        DynamicObject bill = load(p, "src_competebill");
        bill.set("bidstatus", "D");
        bill.set("isautoviebyplan", true);
        bill.set("billdate", minutes(-60 * 24));
        row(bill, "entryentity2", "turnsbidstatus2", "A", "turnsautoconfirm2", "1", "turnsopendate2", minutes(-10),
                "turnsbidtime2", 5, "vieturns2", "2");
        row(bill, "entryentity2", "turnsbidstatus2", "A", "turnsautoconfirm2", "1", "turnsopendate2", NOW,
                "turnsbidtime2", 20, "vieturns2", "2");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        PdsAutoTaskContext context = new PdsAutoTaskContext();

        run("SrcVieAutoStartServiceByPlan", context);

        bill = load(p, "src_competebill");
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("entryentity2");
        // The row whose open time lay before NOW is set to G, and the row due exactly at NOW is
        // set to B.
        assertEquals("G", plan.get(0).getString("turnsbidstatus2"));
        assertEquals("B", plan.get(1).getString("turnsbidstatus2"));
        DynamicObjectCollection rounds = bill.getDynamicObjectCollection("entryentityturns");
        assertEquals("2", rounds.get(rounds.size() - 1).getString("vieturns"));
        assertEquals(NOW, bill.getDate("opendate"));
        // The open date and bid time of the due plan row are copied onto the bill, and a round
        // with its vieturns "2" is appended to the rounds entry.
        assertEquals(20, bill.getInt("bidtime"));
        // The plan task only prepares the bill and hands its id on. The bill is started by the
        // auto-start run below, which reads the same context.
        assertEquals(Collections.singleton(p), context.getExtContext().getHandleIds());

        run("SrcVieAutoStartService", context);
        assertEquals("C", load(p, "src_competebill").getString("bidstatus"));
    }
}
