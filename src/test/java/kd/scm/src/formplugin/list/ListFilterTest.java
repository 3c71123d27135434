/*
 * Opens sourcing bill lists, each with one plug-in, and checks which rows the list shows and what
 * clicks and toolbar items open. The static open, shown and select helpers are also imported by
 * the other list tests. setUp saves two projects of a member-filtered flow config and a
 * member-clarify row making the user bidder on the first only. Filters that follow project
 * membership should therefore show bills of member and hide those of hidden. Rows are compared by
 * id with the saved rows expected to pass.
 */
package kd.scm.src.formplugin.list;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** The list plug-ins whose job is the rows a list shows, and the clicks on the sourcing bill lists. */
class ListFilterTest {

    /**
     * member has the user as bidder, hidden has no member row, and membership is that bidder row.
     */
    private DynamicObject member;
    private DynamicObject hidden;
    private DynamicObject membership;

    /** Two projects of a member-filtered source type; the user is a member of the first only. */
    @BeforeEach
    void setUp() {
        reset();
        DynamicObject flow = save("pds_flowconfig", "isfilterprojectmemb", true);
        member = save("src_project", "srctype", flow, "creator", 7L);
        hidden = save("src_project", "srctype", flow, "creator", 7L);
        membership = save("src_memberclarify", "project", member, "bidder", USER);
    }

    /**
     * Opens bos_list over the given bill entity keyed by id; key is optional and, when not null,
     * becomes a custom param the plug-in can read.
     */
    static ListView open(String entity, String key, Object value, IFormPlugin... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        if (key != null) {
            parameter.setCustomParam(key, value);
        }
        return Host.openList(parameter, "id", plugins);
    }

    static Set<Object> shown(ListView list) {
        // LinkedHashSet keeps the rows in list order and drops repeats; set equality ignores
        // order, so tests check only which ids show.
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : list.getListRows()) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    static void select(ListView list, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            // Selection by bill key only, with no entry key; no pks clears the selection.
            rows.add(new ListSelectedRow(pk));
        }
        list.getBillList().setSelectedRows(rows);
    }

    private DynamicObject bill(String entity, DynamicObject project) {
        // The bill takes the project's own key as its id, which is how these bills are tied to
        // their project here.
        return save(entity, "id", project.getPkValue(), "billno", "B" + project.getPkValue());
    }

    @Test
    void compTplListShowsBillsOfProjectsWithTheNodeAndOpensTheCurrentNode() {
        // The project's current node 55 matches its main-flow row for src_bidopen, so its bill
        // shows; the bill with no matching project does not.
        DynamicObject project = build("src_project", "currentnode", 55L);
        row(project, "entrymainflow", "bizobject", "src_bidopen", "biznode", 55L);
        SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject shownBill = bill("src_bidopen", project);
        save("src_bidopen", "billno", "no project");

        ListView list = open("src_bidopen", "message", "hello", new SrcBidbillCompTplList());
        assertEquals(ids(shownBill), shown(list));
        // The message custom param is shown as a notice when the list opens.
        assertEquals("hello", list.getLastMessage());

        select(list, shownBill.getPkValue());
        // Clicking currentnodename on row 0 is cancelled, and the bill form of the current node
        // opens for that bill's key instead.
        HyperLinkClickArgs click = list.fireBillListHyperLinkClick("currentnodename", 0);
        assertTrue(click.isCancel());
        BillShowParameter node = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_bidopen", node.getFormId());
        assertEquals(shownBill.getPkValue(), node.getPkId());
    }

    @Test
    void compTplListShowsNoNoticeForABlankMessage() {
        // A message holding only a space gives no notice.
        ListView list = open("src_bidopen", "message", " ", new SrcBidbillCompTplList());
        assertTrue(list.getMessages().isEmpty());
    }

    @Test
    void aptitudeAndArchiveListsShowTheBillsOfMemberProjectsOnly() {
        DynamicObject audit = bill("src_aptitudeaudit", member);
        bill("src_aptitudeaudit", hidden);
        DynamicObject archive = bill("src_placeonfile", member);
        bill("src_placeonfile", hidden);

        assertEquals(ids(audit), shown(open("src_aptitudeaudit", null, null, new SrcAptitudeAuditList())));
        assertEquals(ids(archive), shown(open("src_placeonfile", null, null, new SrcPlaceonfileList())));
    }

    @Test
    void bidopenListHidesCompeteTypesAndOpensTheCompareOfTheSelection() {
        // Bills of the VIE source type are hidden, while the bill of type C0199 stays.
        DynamicObject vie = save("pds_sourcetype", "number", SourceTypeEnums.VIE.getValue());
        DynamicObject tender = save("pds_sourcetype", "number", "C0199");
        DynamicObject shownBill = save("src_bidopen", "sourcetype", tender);
        save("src_bidopen", "sourcetype", vie);
        ListView list = open("src_bidopen", null, null, new SrcBidopenList());
        assertEquals(ids(shownBill), shown(list));

        // With nothing selected, compare opens no form.
        list.getControl("tbmain").fireItemClick("tblcompare", "");
        assertTrue(list.getShownForms().isEmpty());
        select(list, shownBill.getPkValue());
        list.getControl("tbmain").fireItemClick("tblcompare", "");
        BillShowParameter compare = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_compare", compare.getFormId());
        assertEquals(shownBill.getPkValue(), compare.getPkId());
        // answerque opens the src_question list with the selected bill's key as the project param.
        list.getControl("tbmain").fireItemClick("answerque", "");
        ListShowParameter questions = (ListShowParameter) list.getLastShownForm();
        assertEquals("src_question", questions.getBillFormId());
        assertEquals(shownBill.getPkValue(), questions.getCustomParam("project"));
    }

    @Test
    void expertChangeListsShowPurchaserAndSentBillsOrAuditedOnes() {
        // Purchaser-raised bills (isselfhelp false) show at status A, and self-help bills show
        // only when sent (status B); the self-help draft is hidden.
        DynamicObject byPurchaser = save("src_expertchgaudit", "isselfhelp", false, "status", "A");
        save("src_expertchgaudit", "isselfhelp", true, "status", "A");
        DynamicObject sent = save("src_expertchgaudit", "isselfhelp", true, "status", "B");
        assertEquals(ids(byPurchaser, sent), shown(open("src_expertchgaudit", null, null, new SrcExpertChgAuditList())));

        // On src_expertchgquery the same plug-in shows only status C.
        DynamicObject audited = save("src_expertchgquery", "status", "C");
        save("src_expertchgquery", "status", "B");
        assertEquals(ids(audited), shown(open("src_expertchgquery", null, null, new SrcExpertChgAuditList())));
    }

    @Test
    void myTaskListShowsTheUsersTasksOfTheGivenProject() {
        // Without pkId, rows where the user is bidder or agent show, and user 7's row does not.
        DynamicObject asAgent = save("src_memberclarify", "agent", USER, "project", hidden);
        save("src_memberclarify", "bidder", 7L, "project", member);
        assertEquals(ids(membership, asAgent), shown(open("src_memberclarify", null, null, new SrcMyTaskListFilter())));

        String pkId = String.valueOf(member.getPkValue());
        // pkId narrows to that project and is parsed as a number, so "x" throws
        // NumberFormatException while the list opens.
        assertEquals(ids(membership), shown(open("src_memberclarify", "pkId", pkId, new SrcMyTaskListFilter())));
        assertThrows(NumberFormatException.class,
                () -> open("src_memberclarify", "pkId", "x", new SrcMyTaskListFilter()));
    }

    @Test
    void schemeListsSplitFreeAndBoundSchemesOfTheType() {
        // src_scheme shows type 1 schemes not bound to a project (projectid 0).
        DynamicObject free = save("src_scheme", "schemetype", "1", "projectid", 0L);
        save("src_scheme", "schemetype", "1", "projectid", 5L);
        save("src_scheme", "schemetype", "2", "projectid", 0L);
        ListView list = open("src_scheme", null, null, new SrcSchemeList());
        assertEquals(ids(free), shown(list));

        // src_scheme2 shows bound schemes (non-zero projectid) of the type passed as the
        // schemetype param.
        DynamicObject bound = save("src_scheme2", "schemetype", "2", "projectid", 5L);
        save("src_scheme2", "schemetype", "2", "projectid", 0L);
        save("src_scheme2", "schemetype", "1", "projectid", 5L);
        assertEquals(ids(bound), shown(open("src_scheme2", "schemetype", "2", new SrcSchemeList())));

        // indexlib opens the src_index list.
        list.invokeOperation("indexlib");
        assertEquals("src_index", ((ListShowParameter) list.getLastShownForm()).getBillFormId());
    }
}
