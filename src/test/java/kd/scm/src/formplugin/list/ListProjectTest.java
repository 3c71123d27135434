/*
 * Exercises the sourcing project list plug-ins and the lists that act on one selected bill. Each
 * test opens a list through Host with one plug-in and selects rows with the shared select helper.
 * It then fires toolbar clicks or invokes operations and checks messages, shown forms and the rows
 * saved or reloaded afterwards. setUp stores a draft project P1 (status A) that most tests select.
 * Tests that call select again between operations rely on the later calls seeing the new
 * selection.
 */
package kd.scm.src.formplugin.list;

import static kd.scm.src.formplugin.Fixture.*;
import static kd.scm.src.formplugin.list.ListFilterTest.select;
import static kd.scm.src.formplugin.list.ListFilterTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/** The list plug-ins of the sourcing project list and of the lists that act on one selected bill. */
class ListProjectTest {

    /**
     * Draft project P1 from setUp; some tests replace it with their own project.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P1", "billstatus", "A");
    }

    private ListView projects(IFormPlugin plugin, Object... selected) {
        // Rows are selected right after opening, and later calls in a test see them until select
        // is called again.
        ListView list = Host.openList("src_project", "billno", plugin);
        select(list, selected);
        return list;
    }

    @Test
    void projectListRefusesToDeleteSubmittedOrAuditedProjects() {
        // Of three selected projects only the draft may be deleted; one refusal per non-draft bill
        // gives two messages, and all three rows remain.
        DynamicObject submitted = save("src_project", "billstatus", "B");
        DynamicObject audited = save("src_project", "billstatus", "C");
        ListView list = projects(new SrcProjectList(), project.getPkValue(), submitted.getPkValue(), audited.getPkValue());

        list.invokeOperation("delete");

        assertEquals(Arrays.asList("只有暂存的单据允许删除。", "只有暂存的单据允许删除。"), list.getMessages());
        assertEquals(ids(project, submitted, audited), shown(list));
        // With only the draft selected the delete goes through and the list drops it.
        select(list, project.getPkValue());
        list.invokeOperation("delete");
        assertEquals(ids(submitted, audited), shown(list));
    }

    @Test
    void projectListOpensANewChangeBillUnlessOneIsOpen() {
        ListView list = projects(new SrcProjectList(), project.getPkValue());
        // With no open change bill, the click opens a new src_bidchange in a main tab with the
        // project key as its project param.
        list.getControl("tbmain").fireItemClick("bidchange", "bidchange");
        BillShowParameter change = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_bidchange", change.getFormId());
        assertEquals(BillOperationStatus.ADDNEW, change.getBillStatus());
        assertEquals(project.getPkValue(), change.getCustomParam("project"));
        assertEquals(ShowType.MainNewTabPage, change.getOpenStyle().getShowType());

        // A draft change bill for the project blocks another: the message appears and the
        // shown-form count stays at one.
        save("src_bidchange", "project", project, "billstatus", "A");
        list.getControl("tbmain").fireItemClick("bidchange", "bidchange");
        assertEquals("该寻源项目已有未处理的变更单,请先处理。", list.getLastMessage());
        assertEquals(1, list.getShownForms().size());
        // changequery opens modally with the project key as projectid.
        list.getControl("tbmain").fireItemClick("changequery", "changequery");
        assertEquals(project.getPkValue(), list.getLastShownForm().getCustomParam("projectid"));
        assertEquals(ShowType.Modal, list.getLastShownForm().getOpenStyle().getShowType());
    }

    @Test
    void projectListOpensTheNewProjectAndTheSourceDemand() {
        DynamicObject type = save("pds_sourcetype", "number", SourceTypeEnums.VIE.getValue());
        save("pds_flowconfig", "sourcetype", type);
        ListView list = projects(new SrcProjectList());
        // The VIE sourcetype param matches the saved flow config's source type, so addnew saves a
        // project of that type and opens it in view status.
        list.getFormShowParameter().setCustomParam("sourcetype", SourceTypeEnums.VIE.getValue());
        list.invokeOperation("addnew");
        BillShowParameter added = (BillShowParameter) list.getLastShownForm();
        assertEquals(BillOperationStatus.VIEW, added.getBillStatus());
        assertEquals(type.getPkValue(), PdsCommonUtils.object2Long(
                BusinessDataServiceHelper.loadSingle(added.getPkId(), "src_project").get("sourcetype")));

        DynamicObject demand = save("src_demand", "billno", "D1");
        // source holds the demand key, so clicking source_billno is cancelled and the demand bill
        // opens instead.
        DynamicObject fromDemand = save("src_project", "source", demand.getPkValue());
        select(list, fromDemand.getPkValue());
        assertTrue(list.fireBillListHyperLinkClick("source_billno", 0).isCancel());
        assertEquals(demand.getPkValue(), ((BillShowParameter) list.getLastShownForm()).getPkId());
    }

    @Test
    void extOperationListCopiesTheSelectedProjectAndOpensTheCopy() {
        ListView list = projects(new SrcExtOperationList(), project.getPkValue());
        // The click comes first, then the operation saves a copy under a new key, opens it for
        // edit and refreshes the list to show both projects.
        list.getControl("tbmain").fireItemClick("copyproject", "copyproject");
        list.invokeOperation("copyproject");

        BillShowParameter copy = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_project", copy.getFormId());
        assertEquals(BillOperationStatus.EDIT, copy.getBillStatus());
        assertNotEquals(project.getPkValue(), copy.getPkId());
        assertEquals(ids(project, BusinessDataServiceHelper.loadSingle(copy.getPkId(), "src_project")), shown(list));
    }

    @Test
    void extOperationListNeedsOneProjectAndShowsWhyNoNegotiationIsMade() {
        ListView list = projects(new SrcExtOperationList());
        // With no project selected the negotiate click only warns.
        list.getControl("tbmain").fireItemClick("negotiate", "negotiate");
        assertEquals("请选择一个寻源项目进行处理。", list.getLastMessage());

        select(list, project.getPkValue());
        // A project with no quotes to negotiate gets a message and no form.
        list.invokeOperation("negotiate");
        assertEquals("该寻源项目没有可议价的报价。", list.getLastMessage());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void flowFixRebuildsTheNodesAndTemplatesOfTheProjectFlowTool() {
        // tpl attaches the purchase list; main node src_bidopen uses tpl, and main node
        // src_decision has a src_purlist sub node using purTpl.
        DynamicObject comp = save("pds_component", "number", "K");
        DynamicObject tpl = build("pds_tplconfig", "isattachpurlist", true);
        row(tpl, "compentry", "bizobject", "src_bidopen", "component", comp);
        DynamicObject purTpl = build("pds_tplconfig");
        row(purTpl, "compentry", "bizobject", "src_purlist", "component", comp);
        row(purTpl, "compentry", "bizobject", "src_purlist2");
        SaveServiceHelper.save(new DynamicObject[] {tpl, purTpl});
        DynamicObject flow = build("pds_flowconfig");
        row(flow, "entrynode", "bizobject", "src_bidopen", "template", tpl, "nodename", "open");
        DynamicObject second = row(flow, "entrynode", "bizobject", "src_decision", "nodename", "decide");
        row(second, "subentrynode", "subbizobject", "src_purlist", "subtemplate", purTpl);
        SaveServiceHelper.save(new DynamicObject[] {flow});
        project = save("src_project", "srctype", flow);
        save("src_bidopen", "id", project.getPkValue(), "billstatus", "C");
        save("src_purlist", "id", project.getPkValue(), "billstatus", "B");
        DynamicObject tool = build("src_projectflow_tool", "id", project.getPkValue());
        // Three stale main-flow rows that fixflow must replace, leaving the two nodes of the flow.
        for (int i = 0; i < 3; i++) {
            row(tool, "entrymainflow", "bizobject", "old");
        }
        SaveServiceHelper.save(new DynamicObject[] {tool});

        ListView list = projects(new SrcProjectFlowListPlugin(), project.getPkValue());
        list.invokeOperation("fixflow");

        assertEquals("fix success。", list.getLastMessage());
        tool = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_projectflow_tool");
        List<String> flows = new ArrayList<>();
        for (DynamicObject node : tool.getDynamicObjectCollection("entrymainflow")) {
            // Each main row flattens to bizobject, bill status, biz status and seq, followed by
            // its sub rows as subbizobject plus sub status.
            flows.add(node.getString("bizobject") + node.getString("billstatus") + node.getString("bizstatus")
                    + node.getInt("seq"));
            for (DynamicObject sub : node.getDynamicObjectCollection("entrysubflow")) {
                flows.add(sub.getString("subbizobject") + sub.getString("subflowbillstatus"));
            }
        }
        // src_bidopen with its saved status C bill gives CC at seq 1, and src_decision with no
        // bill gives A with biz status B at seq 2. Its src_purlist sub node reads A.
        assertEquals(Arrays.asList("src_bidopenCC1", "src_decisionAB2", "src_purlistA"), flows);
        List<String> tpls = new ArrayList<>();
        for (DynamicObject row : tool.getDynamicObjectCollection("tplentry")) {
            // Rows whose template is tpl are tagged tpl:, the rest pur:, with + where srctplid is
            // set.
            tpls.add((row.get("tmp_template").equals(tpl.getPkValue()) ? "tpl:" : "pur:") + row.getString("tmp_bizobject")
                    + (row.get("srctplid") == null ? "" : "+"));
        }
        // tpl's src_bidopen row and purTpl's two rows come first; since tpl has isattachpurlist,
        // purTpl's two components are also copied under tpl with srctplid set.
        assertEquals(Arrays.asList("tpl:src_bidopen", "pur:src_purlist", "pur:src_purlist2", "tpl:src_purlist+",
                "tpl:src_purlist2+"), tpls);

        // Two selected rows make fixflow refuse with a one-row message.
        select(list, project.getPkValue(), tool.getPkValue());
        list.invokeOperation("fixflow");
        assertEquals("please select one row。", list.getLastMessage());
    }

    @Test
    void businessQueryListOpensTheUrgeFormOfTheSelectedBill() {
        ListView list = projects(new SrcBidBillBusinessQueryList(), project.getPkValue());
        // businessurge opens the urge form with the project's key and bill number P1.
        list.invokeOperation("businessurge");
        FormShowParameter urge = list.getLastShownForm();
        assertEquals("src_businessurge", urge.getFormId());
        assertEquals(project.getPkValue(), urge.getCustomParam("projectid"));
        assertEquals("P1", urge.getCustomParam("billno"));

        // With an empty selection businessquery only warns, and the form count stays at one.
        select(list);
        list.invokeOperation("businessquery");
        assertEquals("请选择一个项目进行处理。", list.getLastMessage());
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void expertListOpensAChangeBillOfTheFirstSelectedExpert() {
        DynamicObject expert = save("src_expert", "name", "E1");
        ListView list = Host.openList("src_expert", "name", new SrcExpertList());
        // With nothing selected, no change bill opens.
        list.invokeOperation("expertchange");
        assertTrue(list.getShownForms().isEmpty());

        select(list, expert.getPkValue());
        list.invokeOperation("expertchange");
        BillShowParameter change = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_expertchgaudit", change.getFormId());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(change.getPkId(), "src_expertchgaudit");
        // The new change bill references the expert and carries its name E1.
        assertEquals(expert.getPkValue(), bill.getDynamicObject("expert").getPkValue());
        assertEquals("E1", bill.getString("name"));
    }

    @Test
    void competeListShowsBiddingProjectsAndStartsTheBidding() {
        DynamicObject vie = save("pds_sourcetype", "number", SourceTypeEnums.VIE.getValue());
        // The VIE bill with bid status B shows, and the bill of type C0199 does not.
        DynamicObject ready = save("src_competebill", "sourcetype", vie, "bidstatus", "B", "bidtime", 10);
        save("src_project", "id", ready.getPkValue());
        save("src_competebill", "sourcetype", save("pds_sourcetype", "number", "C0199"));
        ListView list = Host.openList("src_competebill", "billno", new SrcCompeteList());
        assertEquals(ids(ready), shown(list));

        select(list, ready.getPkValue());
        // tblbidstart opens src_vie_start modally with a close callback under the same action id.
        list.getControl("tbmain").fireItemClick("tblbidstart", "");
        FormShowParameter start = list.getLastShownForm();
        assertEquals("src_vie_start", start.getFormId());
        assertEquals(ShowType.Modal, start.getOpenStyle().getShowType());
        assertEquals("tblbidstart", start.getCloseCallBack().getActionId());
    }

    @Test
    void negotiationListShowsBillsWithAProjectAndResetsItsOpenStatusOnDelete() {
        // The project starts at openstatus 7; deleting its negotiation bill sets it to 2.
        project = save("src_project", "openstatus", "7");
        DynamicObject neg = save("src_negotiatebill", "project", project, "isquotebidopen", "0");
        // A bill with no project stays hidden.
        save("src_negotiatebill", "billno", "no project");
        ListView list = Host.openList("src_negotiatebill", "billno", new SrcNegotiateBillList());
        assertEquals(ids(neg), shown(list));

        select(list, neg.getPkValue());
        list.invokeOperation("delete");

        assertEquals("2", BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_project").getString("openstatus"));
    }
}
