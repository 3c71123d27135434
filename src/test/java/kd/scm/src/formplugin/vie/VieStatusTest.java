/*
 * Tests which bidding toolbar buttons of the compete list and of the negotiation bill may run, and
 * which form each one opens or which message it shows instead. Every project() call stores a
 * compete bill and a project with the same id and bid status, both of the source type saved in
 * setUp. click() opens a new list, selects a single bill and fires a toolbar item, so the last
 * message or form it reports comes from that one click. The start verifier is also tested
 * directly, including which of its checks wins when both fail.
 */
package kd.scm.src.formplugin.vie;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Clock;
import kd.bos.standin.Host;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.src.formplugin.edit.SrcNegotiateBillEdit;
import kd.scm.src.formplugin.list.SrcCompeteList;

/** The bidding buttons of the compete list and the negotiation bill: which may run, and what opens. */
class VieStatusTest {

    /**
     * A fixed instant, so that the planned-start and open-date offsets below are exact.
     */
    private static final Date NOW = new Date(1700000000000L);

    private DynamicObject vie;
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        reset();
        Clock.set(NOW);
        // The source type whose number is the VIE enum value; a project of another type is refused
        // in the last tests.
        vie = save("pds_sourcetype", "number", SourceTypeEnums.VIE.getValue());
        bill = project("B");
    }

    @AfterEach
    void tearDown() {
        Clock.set(null);
    }

    /** A stored project with its compete bill (same id) in this bid status. */
    private DynamicObject project(String bidStatus) {
        // The compete bill is stored first and its key becomes the project's id. The bill number
        // carries the status, so two projects made in one test differ.
        DynamicObject competeBill = save("src_competebill", "sourcetype", vie, "bidstatus", bidStatus, "bidtime", 10,
                "billno", "P" + bidStatus);
        save("src_project", "id", competeBill.getPkValue(), "sourcetype", vie, "bidstatus", bidStatus);
        return competeBill;
    }

    private static DynamicObject load(DynamicObject bill) {
        // Loads the project, not the bill, through the id the two share.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_project");
    }

    /** The compete list with the bill selected, after a click on the toolbar item. */
    private static ListView click(DynamicObject selected, String item) {
        ListView list = Host.openList("src_competebill", "billno", new SrcCompeteList());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(selected.getPkValue()));
        list.getBillList().setSelectedRows(rows);
        // The item is fired on the "tbmain" toolbar after the row is selected, so the list plug-in
        // sees exactly that bill.
        list.getControl("tbmain").fireItemClick(item, "");
        return list;
    }

    @Test
    void vieAgainOpensTheRegionFormWhenTheRuleControlsRegions() {
        // The rule shares the bill's id; its isregioncontrol flag chooses between the region form
        // and the plain vie-again form.
        DynamicObject rule = save("src_vie_rule", "id", bill.getPkValue(), "isregioncontrol", "1");

        FormShowParameter shown = click(bill, "tblvieagain").getLastShownForm();

        assertEquals("src_vie_again_region", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(bill.getPkValue(), shown.getCustomParam("billid"));
        // The close callback carries the item key, so the list can tell on return which action
        // opened the form.
        assertEquals("tblvieagain", shown.getCloseCallBack().getActionId());

        store(rule, "isregioncontrol", "0");
        assertEquals("src_vie_again", click(bill, "tblvieagain").getLastShownForm().getFormId());
    }

    @Test
    void aClickOnABillWithoutProjectShowsWhyAndOpensNothing() {
        // No project is stored with this bill's id, so the click stops at the message and opens no
        // form.
        DynamicObject orphan = save("src_competebill", "sourcetype", vie, "bidstatus", "B");

        ListView list = click(orphan, "tblbidstart");

        assertEquals("寻源项目不存在或已删除。", list.getLastMessage());
        assertNull(list.getLastShownForm());
    }

    @Test
    void aBiddingProjectRefusesStartButOpensTheHallOfItsRound() {
        DynamicObject bidding = project("C");

        assertEquals("该寻源项目正在竞价，不允许进行竞价启动。", click(bidding, "tblbidstart").getLastMessage());
        FormShowParameter hall = click(bidding, "tblviehall").getLastShownForm();
        assertEquals("src_vie_online", hall.getFormId());
        assertEquals(ShowType.MainNewTabPage, hall.getOpenStyle().getShowType());
        // The bill has no rounds stored, and the hall is opened for round "1".
        assertEquals("1", hall.getCustomParam("vieturns"));
    }

    @Test
    void aDecidedProjectAllowsOnlyTheHall() {
        // With openstatus "9" the vie-again button is refused, but the hall still opens.
        store(bill, "openstatus", "9");

        assertEquals("该项目已定标/已归档/已终止，不允许进行竞价设置。", click(bill, "tblvieagain").getLastMessage());
        assertEquals("src_vie_online", click(bill, "tblviehall").getLastShownForm().getFormId());
    }

    @Test
    void startTimeVerifierNeedsADurationAndAPlannedStartThatHasCome() {
        ISrcBidStartVerifier verifier = handler("ISrcBidStartVerifier");
        long id = (Long) bill.getPkValue();
        // A bid time of 10 and no planned open date pass the check; the success text is compared
        // exactly as spelled.
        assertEquals("succed", verifier.verify(id));

        // A planned start one hour ahead (3600000 ms) fails with a message that begins with a
        // fixed prefix, followed by the planned time.
        store(bill, "planopendate", new Date(NOW.getTime() + 3600000L));
        assertTrue(verifier.verify(id).startsWith("该项目还没到预计竞价开始时间为"));
        store(bill, "bidtime", 0);
        // The planned start is still an hour away here, yet the duration message is returned, so
        // the bid-time check is reported before the time check.
        assertEquals("该项目未设置竞价时长，请设置后再启动竞价。", verifier.verify(id));
    }

    @Test
    void aReadyProjectWhoseStartFailsVerificationShowsTheReasonOnStart() {
        store(bill, "bidtime", 0);

        ListView list = click(bill, "tblbidstart");

        // The start button shows the verifier's reason and opens nothing.
        assertEquals("该项目未设置竞价时长，请设置后再启动竞价。", list.getLastMessage());
        assertNull(list.getLastShownForm());
        // Vie-again still opens its form for the same bill, so that button does not run the start
        // verifier.
        assertEquals("src_vie_again", click(bill, "tblvieagain").getLastShownForm().getFormId());
    }

    @Test
    void aNegotiationBillOfTypeFourNotYetSentShowsOnlyTheHallAndOtherTypesNeedABiddingProject() {
        DynamicObject project = save("src_project", "sourcetype", save("pds_sourcetype", "number", "C0199"));
        // A type-4 negotiation bill in bizstatus B whose project has the source type with number
        // "C0199".
        DynamicObject neg = save("src_negotiatebill", "project", project, "negotiatetype", "4", "bizstatus", "B");

        FormView view = Host.openBill("src_negotiatebill", neg.getPkValue(), new SrcNegotiateBillEdit());

        assertTrue(view.isVisible("bar_viehall"));
        assertFalse(view.isVisible("bar_bidstart"));
        assertFalse(view.isVisible("bar_vieagain"));

        Set<String> types = new HashSet<>();
        for (ComboItem item : view.<ComboEdit>getControl("negotiatetype").getComboItems()) {
            types.add(item.getValue());
        }
        // Only types "1" and "2" are offered, although the stored bill holds "4".
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), types);

        store(neg, "negotiatetype", "1");
        view = Host.openBill("src_negotiatebill", neg.getPkValue(), new SrcNegotiateBillEdit());
        assertFalse(view.isVisible("bar_viehall"));
        // The hall button is hidden, but a click fired on it is still checked and refused with the
        // source-type message.
        view.getControl("tbmain").fireItemClick("bar_viehall", "");
        assertEquals("该寻源方式非电子竞价或电子拍卖，不允许进行此操作。", view.getLastMessage());
    }

    @Test
    void aNegotiationBillOfABiddingWhoseTimeIsUpOpensTheHall() {
        DynamicObject bidding = project("C");
        // The bidding opened 20 minutes ago with a bid time of 10, so its end lies 10 minutes
        // before NOW.
        store(bidding, "opendate", new Date(NOW.getTime() - 20 * 60000L));
        DynamicObject neg = save("src_negotiatebill", "project", load(bidding), "negotiatetype", "4");

        FormView view = Host.openBill("src_negotiatebill", neg.getPkValue(), new SrcNegotiateBillEdit());

        // Opening the bill alone, with no click, shows the hall with the project id as its
        // "project" parameter.
        assertEquals("src_vie_online", view.getLastShownForm().getFormId());
        assertEquals(bidding.getPkValue(), view.getLastShownForm().getCustomParam("project"));
        assertTrue(view.isVisible("bar_viehall"));
    }
}
