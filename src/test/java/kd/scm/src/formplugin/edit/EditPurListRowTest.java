/*
 * Exercises the purchase-list row plugins on component pages that share the project's id. Each
 * test stores one page entity through the component helper, with the given entryentity rows, and
 * opens it as a child of a project, purchase-list or negotiation bill. Checks read model values,
 * picker filters reduced to id sets, control visibility and cached page ids. setUp saves project
 * P-1 with open status 1 and managetype 2, the value the bid-document page is expected to take
 * over.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static kd.scm.src.formplugin.edit.EditPurListTest.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;

/** The purchase-list row jobs of edit/ (part three): entry, business items, tiered quotes, bid documents. */
class EditPurListRowTest {

    /**
     * Project shared by every test of the class; its pk is also the id of each component page
     * stored by the component helper.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P-1", "billstatus", "A", "openstatus", "1", "managetype", "2");
    }

    /** Stores the page data of a component of the project (sharing its id) with these rows. */
    private DynamicObject component(String entity, Object[]... rows) {
        // The page gets the project's id and a projectf7 link. Each Object[] is a flat name/value
        // list for one entryentity row, and with no rows the page is stored without entries.
        DynamicObject comp = build(entity, "id", project.getPkValue(), "projectf7", project);
        for (Object[] rowValues : rows) {
            row(comp, "entryentity", rowValues);
        }
        store(comp);
        return comp;
    }

    /**
     * Picking a material on row 0 fills category from the material's group, and materialmodel and
     * materialnane from its modelnum and name. Once b is chosen on row 0, row 1's picker offers
     * only c, while row 0's own picker still offers both b and c.
     */
    @Test
    void entryCopiesTheMaterialAndLeavesChosenBidMaterialsOutOfThePicker() {
        DynamicObject b = save("src_purlistf7", "project", project);
        DynamicObject c = save("src_purlistf7", "project", project);
        // The template lists the src_purlist_stand component, which ties the purchase-list bill to
        // that component page.
        DynamicObject template = build("pds_tplconfig");
        row(template, "compentry", "component", save("pds_component", "number", "src_purlist_stand"));
        store(template);
        BillView purlist = Host.openBill("src_purlist", save("src_purlist", "project", project, "template", template)
                .getPkValue());
        // Every field the plugin fills is present but empty; the same array serves as both rows.
        Object[] blank = {"material", null, "category", null, "materialmodel", "", "materialnane", "",
            "bidmaterial", null};
        component("src_purlist_stand", blank, blank);
        FormView view = openChild("src_purlist_stand", project.getPkValue(), purlist, new SrcPurlistAssEdit());
        DynamicObject group = save("bd_materialgroup", "number", "G");

        view.getModel().setValue("material", save("bd_material", "group", group, "modelnum", "X1", "name", "Bolt"), 0);
        view.getModel().setValue("bidmaterial", b, 0);
        ((BasedataEdit) view.getControl("bidmaterial")).fireAfterF7Select();

        assertEquals(group.getPkValue(), PdsCommonUtils.object2Long(view.getModel().getValue("category", 0)));
        assertEquals(Arrays.asList("X1", "Bolt"), Arrays.asList(view.getModel().getValue("materialmodel", 0),
                view.getModel().getValue("materialnane", 0)));
        assertEquals(ids(c), offered(view, 1));
        assertEquals(ids(b, c), offered(view, 0));
    }

    /**
     * Asks the bidmaterial picker for the given row, takes its list filter, and returns the ids of
     * the src_purlistf7 records that pass it, which is the set the picker would offer.
     */
    private static Set<Object> offered(FormView view, int row) {
        ListShowParameter picker = (ListShowParameter) ((BasedataEdit) view.getControl("bidmaterial"))
                .fireBeforeF7Select(row).getFormShowParameter();
        return idsPassing("src_purlistf7", picker.getListFilterParameter().getFilter().toArray());
    }

    /**
     * Submitting under a project bill leaves the parent's bar_submit visible, and adding a row
     * hides it. The row with reqsource 4 and an empty srcbillno then carries the project billno
     * P-1, the reqsource 1 row keeps R, and the new row's srcbillno is null.
     */
    @Test
    void entryUnderTheProjectHidesItsSubmitAndNumbersRequestRowsOnSubmit() {
        component("src_purlist_stand", new Object[] {"reqsource", "4", "srcbillno", ""},
                new Object[] {"reqsource", "1", "srcbillno", "R"});
        BillView parent = Host.openBill("src_project", project.getPkValue());
        FormView view = openChild("src_purlist_stand", project.getPkValue(), parent, new SrcPurlistAssEdit());

        view.invokeOperation("submit");
        assertTrue(parent.isVisible("bar_submit"));
        view.getModel().createNewEntryRow("entryentity");

        assertEquals(Arrays.asList("P-1", "R", null), column(view, "srcbillno"));
        assertFalse(parent.isVisible("bar_submit"));
    }

    /**
     * Choosing scheme fills materialnane with each scheme entry's request, in order (Delivery,
     * Warranty). A picked biz item fills request, demand and remark on its own row from its name,
     * demand and remark, and clearing the pick sets all three to null.
     */
    @Test
    void bizItemsFollowTheSchemeAndTheChosenItem() {
        DynamicObject scheme = build("src_bizscheme");
        row(scheme, "entryentity", "request", "Delivery", "demand", "30 days");
        row(scheme, "entryentity", "request", "Warranty", "demand", "1 year");
        store(scheme);
        // The single row only declares empty fields; the scheme then supplies the two rows the
        // assertions read.
        component("src_purlist_biz", new Object[] {"bizitem", null, "request", "", "demand", "", "demandvalue", "",
            "remark", "", "materialnane", ""});
        FormView view = openChild("src_purlist_biz", project.getPkValue(),
                Host.openBill("src_project", project.getPkValue()), new SrcPurlistBizItemEdit());
        IDataModel model = view.getModel();

        model.setValue("bizscheme", scheme);
        assertEquals(Arrays.asList("Delivery", "Warranty"), column(view, "materialnane"));
        model.setValue("bizitem", save("src_bizitem", "name", "Price", "demand", "fixed", "remark", "r"), 1);
        assertEquals(Arrays.asList("Price", "fixed", "r"), Arrays.asList(model.getValue("request", 1),
                model.getValue("demand", 1), model.getValue("remark", 1)));
        model.setValue("bizitem", null, 1);

        assertEquals(Arrays.asList(null, null, null), Arrays.asList(model.getValue("request", 1),
                model.getValue("demand", 1), model.getValue("remark", 1)));
    }

    /**
     * The history page's parentid is the project itself. A type-2 negotiation in status A shows
     * copyhistory, and copying replaces the page's rows, so New is dropped and only Old remains,
     * with a success message. A negotiation in status C hides the button.
     */
    @Test
    void bizItemsCopyTheHistoryOfTheProjectIntoANegotiation() {
        DynamicObject history = build("src_purlist_biz", "parentid", project.getPkValue());
        row(history, "entryentity", "request", "Old", "demand", "D");
        store(history);
        DynamicObject negBill = save("src_negotiatebill", "project", project, "negotiatetype", "2", "billstatus", "A");
        DynamicObject page = build("src_purlist_biz", "parentid", negBill.getPkValue());
        row(page, "entryentity", "request", "New", "demand", "");
        store(page);
        FormView view = openChild("src_purlist_biz", page.getPkValue(),
                Host.openBill("src_negotiatebill", negBill.getPkValue()), new SrcPurlistBizItemEdit());
        assertTrue(view.isVisible("copyhistory"));

        view.invokeOperation("copyhistory");

        assertEquals(Arrays.asList("Old"), column(view, "request"));
        assertEquals("复制历史商务项成功。", view.getLastMessage());
        DynamicObject closed = save("src_negotiatebill", "project", project, "negotiatetype", "2", "billstatus", "C");
        assertFalse(openChild("src_purlist_biz", page.getPkValue(),
                Host.openBill("src_negotiatebill", closed.getPkValue()), new SrcPurlistBizItemEdit())
                .isVisible("copyhistory"));
    }

    /**
     * Three negotiations of the same project are saved in order: one before negBill and one after
     * it. Copying takes the page of the negotiation saved before negBill and ignores the later
     * one.
     */
    @Test
    void bizItemsCopyTheLatestEarlierNegotiationNotANewerOne() {
        DynamicObject earlier = build("src_purlist_biz", "parentid",
                save("src_negotiatebill", "project", project).getPkValue());
        row(earlier, "entryentity", "request", "Earlier");
        store(earlier);
        DynamicObject negBill = save("src_negotiatebill", "project", project, "negotiatetype", "2", "billstatus", "A");
        DynamicObject newer = build("src_purlist_biz", "parentid",
                save("src_negotiatebill", "project", project).getPkValue());
        row(newer, "entryentity", "request", "Newer");
        store(newer);
        FormView view = openChild("src_purlist_biz", save("src_purlist_biz", "parentid", negBill.getPkValue())
                .getPkValue(), Host.openBill("src_negotiatebill", negBill.getPkValue()), new SrcPurlistBizItemEdit());

        view.invokeOperation("copyhistory");

        assertEquals(Arrays.asList("Earlier"), column(view, "request"));
    }

    /**
     * With tieredtype 3 and taxtype 1, the second tier starts where the first ends (100). Its tax
     * price of 113 at a 13 percent rate gives a net price of 113 / 1.13 = 100, held to 10
     * decimals. Its amount is 2 × 100 = 200, the entry's taxprice takes 113, and qtyfrom is
     * hidden.
     */
    @Test
    void tieredQuoteChainsTiersAndDerivesPricesFromTheTaxPrice() {
        project.set("tieredtype", "3");
        project.set("taxtype", "1");
        store(project);
        DynamicObject comp = component("src_purlist_stand", new Object[] {"qty", new BigDecimal("150"), "taxrate",
            new BigDecimal("13"), "taxprice", BigDecimal.ZERO, "unit", null, "currency", null});
        // One subentry row naming every tier field is added and then cleared, so the stored entry
        // starts with no tiers.
        row(comp.getDynamicObjectCollection("entryentity").get(0), "subentryentity", "tieredqtyfrom", null,
                "tieredqtyto", null, "tieredqty", null, "tieredprice", null, "tieredtaxprice", null,
                "tieredamount", null, "tieredunit", null, "tieredcurr", null, "tieredproject", null);
        comp.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").clear();
        store(comp);
        FormView view = openChild("src_purlist_stand", project.getPkValue(),
                Host.openBill("src_project", project.getPkValue()), new SrcPurlistTieredQuote());
        IDataModel model = view.getModel();

        model.createNewEntryRow("subentryentity");
        model.setValue("tieredqtyto", new BigDecimal("100"), 0);
        int second = model.createNewEntryRow("subentryentity");
        model.setValue("tieredqty", new BigDecimal("2"), second);
        model.setValue("tieredtaxprice", new BigDecimal("113"), second);

        DynamicObject tier = model.getEntryRowEntity("subentryentity", second);
        assertEquals(0, new BigDecimal("100").compareTo(tier.getBigDecimal("tieredqtyfrom")));
        assertEquals(new BigDecimal("100.0000000000"), tier.getBigDecimal("tieredprice"));
        assertEquals(0, new BigDecimal("200").compareTo(tier.getBigDecimal("tieredamount")));
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) model.getValue("taxprice", 0)));
        assertFalse(view.isVisible("qtyfrom"));
    }

    /**
     * Tiered type 2 hides the tieredadvconap panel and shows the qtyfrom range on the row.
     */
    @Test
    void tieredQuoteTypeTwoShowsOnlyTheRowRange() {
        project.set("tieredtype", "2");
        store(project);
        component("src_purlist_stand", new Object[] {"qty", BigDecimal.ONE});
        FormView view = openChild("src_purlist_stand", project.getPkValue(),
                Host.openBill("src_project", project.getPkValue()), new SrcPurlistTieredQuote());

        assertEquals(Arrays.asList(false, true), Arrays.asList(view.isVisible("tieredadvconap"),
                view.isVisible("qtyfrom")));
    }

    /**
     * The bid-document page takes managetype 2 from the project, and its page id is cached under
     * src_biddoc_src followed by the parent's page id. Setting an attachment list on row 0 writes
     * the attachment's name into packfilename.
     */
    @Test
    void bidDocumentsTakeTheManageTypeAndRefreshTheFileName() {
        DynamicObject attachment = save("bd_attachment", "name", "spec.pdf");
        DynamicObject docs = component("src_biddoc_src", new Object[] {"packfilename", "", "managetype", ""});
        docs.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("bidattach");
        store(docs);
        BillView parent = Host.openBill("src_project", project.getPkValue());
        FormView view = openChild("src_biddoc_src", project.getPkValue(), parent, new SrcPurBidDocAssEdit());
        assertEquals("2", view.getModel().getValue("managetype"));
        assertEquals(view.getPageId(), SrcAppCache.get("src_biddoc_src" + parent.getPageId(), String.class, parent));

        view.getModel().setValue("bidattach", Arrays.asList(attachment), 0);

        assertEquals("spec.pdf", view.getModel().getValue("packfilename", 0));
    }
}
