/*
 * Tests three component form plugins of a sourcing project. SrcPurListQuoteEdit swaps the
 * purchase-list grid between all quotes and latest quotes. SrcQuoteBillAttachEdit shows the
 * attachments of the project's audited quote bills. SrcQuoteBillQueryEdit lists quote bills and
 * opens the components of the clicked one in tab pages. setUp stores a project with openstatus
 * "2"; one test later moves it to "7". Each test stores records, opens a parent with
 * Host.openBill, and opens the component through openChild with the plugin under test. It then
 * fires toolbar or row clicks and checks the model rows, control visibility and the forms the view
 * has shown.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CompQuoteBillTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "openstatus", "2");
    }

    /** A quote row of the project in this turn, with one tiered-price sub-row. */
    private DynamicObject quote(DynamicObject item, DynamicObject supplier, String turns, String isNew) {
        // Both price and subprice are set to the turns string, so a turn-"2" quote carries price
        // "2". That lets an assertion tell from a loaded sub-row which turn it came from.
        DynamicObject quote = build("src_purlistf7", "project", project, "purlist", item, "supplier", supplier,
                "turns", turns, "isnew", isNew, "billtype", "2", "isbizitem", "0", "price", turns);
        row(quote, "subentryentity", "qtyfrom", 1, "subprice", turns);
        return store(quote);
    }

    private static List<Long> column(FormView view, String field) {
        // Rows are mapped in grid order, so comparing against a list checks the order of rows as
        // well as their ids.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong(field))
                .collect(Collectors.toList());
    }

    @Test
    void quoteButtonsSwapBetweenAllAndLatestQuotesWithTheirSubRows() {
        DynamicObject item = save("src_purlistf7", "project", project, "billtype", "1");
        DynamicObject supplier = save("bd_supplier");
        // The older quote is turn "1" with isnew "0", and the latest is turn "2" with isnew "1".
        // Both point at the same item and supplier.
        DynamicObject old = quote(item, supplier, "1", "0");
        DynamicObject latest = quote(item, supplier, "2", "1");
        DynamicObject component = build("src_purlist_stand", "id", project.getPkValue(), "projectf7", project);
        // The component starts with one placeholder row whose turns, price and srcentryid are all
        // "0", plus a zero sub-row. The assertions after queryallquote show this row replaced by
        // the stored quotes.
        DynamicObject sample = row(component, "entryentity", "purlist", item, "supplier", supplier, "turns", "0",
                "price", "0", "srcentryid", "0");
        row(sample, "subentryentity", "qtyfrom", 0, "subprice", "0");
        SaveServiceHelper.save(new DynamicObject[] {component});
        // The parent's template sets isattachpurlist true, which is the case where the quote
        // buttons are expected to appear; the hidden-button test below stores it as false.
        DynamicObject parentBill = save("src_project_view", "id", project.getPkValue(), "project", project,
                "template", save("pds_tplconfig", "isattachpurlist", true));
        FormView parent = Host.openBill("src_project_view", parentBill.getPkValue());

        FormView view = openChild("src_purlist_stand", component.getPkValue(), parent, new SrcPurListQuoteEdit());

        // Before any click, querynewquote is hidden while queryallquote and queryanalyse are
        // visible.
        assertFalse(view.isVisible("querynewquote"));
        assertTrue(view.isVisible("queryallquote") && view.isVisible("queryanalyse"));

        // After queryallquote, the grid should hold the old quote and then the latest. Row 1
        // should carry turn "2" and a sub-row with subprice "2", querynewquote should become
        // visible, and the model should not be marked as changed.
        view.getControl("advcontoolbarap").fireItemClick("queryallquote", "");

        assertEquals(Arrays.asList(old.getLong("id"), latest.getLong("id")), column(view, "srcentryid"));
        assertEquals("2", view.getModel().getEntryRowEntity("entryentity", 1).getString("turns"));
        assertEquals("2", view.getModel().getEntryRowEntity("entryentity", 1)
                .getDynamicObjectCollection("subentryentity").get(0).getString("subprice"));
        assertTrue(view.isVisible("querynewquote"));
        assertFalse(view.getModel().getDataChanged());

        // querynewquote should narrow the grid to the single quote whose isnew is "1".
        view.getControl("advcontoolbarap").fireItemClick("querynewquote", "");

        assertEquals(Collections.singletonList(latest.getLong("id")), column(view, "srcentryid"));

        // The change records are stored only after the list is shown, and the list's filter is
        // then applied to them. Only the isnew-true record of this project is expected to pass,
        // and the project's id must travel as the "project" custom param.
        view.getControl("advcontoolbarap").fireItemClick("changeanalyse", "");
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        DynamicObject change = save("src_decisionchgf7", "project", project, "isnew", true);
        save("src_decisionchgf7", "project", project, "isnew", false);
        assertEquals(ids(change), idsPassing("src_decisionchgf7", list.getListFilterParameter().getFilter()));
        assertEquals(project.getPkValue(), list.getCustomParam("project"));
    }

    @Test
    void quoteButtonsReloadUnderATenderProjectWithoutADecision() {
        DynamicObject latest = quote(save("src_purlistf7", "project", project, "billtype", "1"), save("bd_supplier"),
                "1", "1");
        // The parent here is a tender project that refers to the sourcing project through its
        // "project" field, and the component is opened with a null key. Clicking querynewquote
        // should still load the one latest quote.
        FormView parent = Host.openBill("tnd_project", save("tnd_project", "project", project).getPkValue());
        FormView view = openChild("src_purlist_stand", null, parent, new SrcPurListQuoteEdit());

        view.getControl("advcontoolbarap").fireItemClick("querynewquote", "");

        assertEquals(Collections.singletonList(latest.getLong("id")), column(view, "srcentryid"));
    }

    @Test
    void quoteButtonsStayHiddenWithoutAnAttachedPurchaseList() {
        // With isattachpurlist false on the template, none of the three quote buttons should be
        // visible.
        FormView parent = Host.openBill("src_project_view",
                save("src_project_view", "template", save("pds_tplconfig", "isattachpurlist", false)).getPkValue());

        FormView view = openChild("src_purlist_stand", null, parent, new SrcPurListQuoteEdit());

        assertFalse(view.isVisible("querynewquote") || view.isVisible("queryallquote")
                || view.isVisible("queryanalyse"));
    }

    @Test
    void attachmentsOfTheProjectsAuditedQuoteBillsShowOnceOpened() {
        // The bill with status "C" and the bill with status "A" each get one attachment. Only the
        // "C" bill's offer.pdf is expected in the panel.
        DynamicObject audited = save("tnd_quotebill", "project", project, "billstatus", "C");
        DynamicObject draft = save("tnd_quotebill", "project", project, "billstatus", "A");
        AttachmentServiceHelper.upload("tnd_quotebill", audited.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "offer.pdf")));
        AttachmentServiceHelper.upload("tnd_quotebill", draft.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "draft.pdf")));

        FormView view = openChild("src_quotebillattach", save("src_quotebillattach", "projectf7", project).getPkValue(),
                null, new SrcQuoteBillAttachEdit());

        List<Map<String, Object>> shown = ((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData();
        assertEquals(Collections.singletonList("offer.pdf"),
                shown.stream().map(a -> a.get("name")).collect(Collectors.toList()));

        // After the project's openstatus moves from "2" to "7", a freshly stored and opened
        // component is expected to show an empty attachment panel.
        project.set("openstatus", "7");
        SaveServiceHelper.save(new DynamicObject[] {project});
        FormView negotiating = openChild("src_quotebillattach",
                save("src_quotebillattach", "projectf7", project).getPkValue(), null, new SrcQuoteBillAttachEdit());
        assertTrue(((AttachmentPanel) negotiating.getControl("attachmentpanel")).getAttachmentData().isEmpty());
    }

    @Test
    void quoteBillSummaryListsAuditedBillsAndOpensTheComponentsOfTheClickedOne() {
        // Both the tender bill (turn 1) and the quote bill (turn 2) have billstatus "C" and
        // bizstatus "A". The turn-3 bills differ in bizstatus "D" or billstatus "A", and the grid
        // is expected to leave both of them out.
        DynamicObject tender = save("tnd_tenderbill", "project", project, "billstatus", "C", "bizstatus", "A",
                "turns", 1);
        DynamicObject quoteBill = save("tnd_quotebill", "project", project, "billstatus", "C", "bizstatus", "A",
                "turns", 2);
        save("tnd_quotebill", "project", project, "billstatus", "C", "bizstatus", "D", "turns", 3);
        save("tnd_quotebill", "project", project, "billstatus", "A", "bizstatus", "A", "turns", 3);
        // Component records are stored under the bills' own ids: src_purlist_stand for the tender
        // bill, and src_purlist_item plus src_purlist02 for the quote bill.
        save("src_purlist_stand", "id", tender.getPkValue());
        save("src_purlist_item", "id", quoteBill.getPkValue());
        save("src_purlist02", "id", quoteBill.getPkValue());
        // The template's component row maps the tnd_quotebill business object to the form
        // registration numbered src_purlist02, whose name "Quote list" later becomes a tab title.
        DynamicObject registration = save("bos_formmeta", "number", "src_purlist02", "name", "Quote list");
        DynamicObject template = build("pds_tplconfig");
        row(template, "compentry", "bizobject", "tnd_quotebill", "component", registration);
        SaveServiceHelper.save(new DynamicObject[] {template});

        FormView view = openChild("src_quotebillquery", null, Host.openBill("src_project", project.getPkValue()),
                new SrcQuoteBillQueryEdit());

        assertEquals(Arrays.asList(tender.getLong("id"), quoteBill.getLong("id")), column(view, "srcbillid"));
        // Opening the query is expected to show the first row's src_purlist_stand component in
        // tabpageap0 right away, with tabpageap1 still hidden.
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_purlist_stand", shown.getFormId());
        assertEquals("tabpageap0", shown.getOpenStyle().getTargetKey());
        assertTrue(view.isVisible("tabpageap0"));
        assertFalse(view.isVisible("tabpageap1"));

        ((EntryGrid) view.getControl("entryentity")).fireRowClick(1);

        // After row 1 is clicked, three forms should have been shown. The second is src_purlist02,
        // the third is src_purlist_item targeted at tabpageap1, and tabpageap0 takes the
        // registration's name as its title.
        List<FormShowParameter> forms = view.getShownForms();
        assertEquals(3, forms.size());
        assertEquals("src_purlist02", forms.get(1).getFormId());
        assertEquals("src_purlist_item", forms.get(2).getFormId());
        assertEquals("tabpageap1", forms.get(2).getOpenStyle().getTargetKey());
        assertEquals("Quote list", ((TabPage) view.getControl("tabpageap0")).getTitle().toString());
    }
}
