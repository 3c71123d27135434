/*
 * Tests the purchase-list edit plugins: the component page under a project, negotiation or tender
 * bill, the purchase-list bill, the exchange-rate plugin and the negotiation-rounds page. Each
 * test starts from a reset fixture and the project saved in setUp. It stores the rows the plugin
 * reads, opens the form through openChild or Host.openBill, and then drives it with model edits
 * and operations. Results are checked through model values, the view's last message and details,
 * shown forms, and stored rows. Component pages reuse the project's primary key, so opening a
 * child with the project id loads the page stored for that project.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The purchase-list jobs of edit/ (part three): component, bill, exchange rate and negotiation rounds. */
class EditPurListTest {

    /**
     * Saved again before every test; its primary key is the id that component, exchange-rate and
     * negotiation pages are stored under.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        // Runs before anything is saved, so rows from an earlier test cannot reach queries such as
        // the template item lookup or the negotiation-bill check.
        reset();
        // The org and currency start null; tests that need them set org here later or give the
        // currency through a src_project_base row. The fixed billdate is what the exchange-rate
        // test expects to find copied into a new row's rate date.
        project = save("src_project", "billstatus", "A", "managetype", "2", "org", null, "currency", null,
                "billdate", new Date(1_600_000_000_000L));
    }

    /** Stores the component of the project (sharing its id) with one row that names the row fields. */
    private DynamicObject component(String entity, Object... rowValues) {
        // The page takes the project's primary key as its own id and as parentid, which is how
        // openChild with project.getPkValue() finds it. The curr field starts null so the currency
        // tests can see it being filled.
        DynamicObject comp = build(entity, "id", project.getPkValue(), "curr", null, "parentid", project.getPkValue());
        row(comp, "entryentity", rowValues);
        store(comp);
        return comp;
    }

    /**
     * Reads one field from every row of entryentity in row order, returning raw values, so string
     * ids and objects can both be compared.
     */
    static List<Object> column(IFormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.get(field))
                .collect(Collectors.toList());
    }

    @Test
    void componentLoadsTheItemsOfAnAttachedTemplateWithTheProjectCurrency() {
        DynamicObject curr = save("bd_currency", "number", "CNY");
        // The template's isattachpurlist flag is what makes the component take its rows from the
        // project's src_purlistf7 items.
        project.set("template", save("pds_tplconfig", "isattachpurlist", true));
        store(project);
        save("src_project_base", "id", project.getPkValue(), "currency", curr);
        // B is saved before A but has the higher purlistseq, so the expected order A, B shows the
        // rows are ordered by sequence rather than by save order.
        DynamicObject b = save("src_purlistf7", "parentid", project.getPkValue(), "isbizitem", "0", "purlistseq", 2,
                "materialnane", "B", "qty", new BigDecimal("5"));
        DynamicObject a = save("src_purlistf7", "parentid", project.getPkValue(), "isbizitem", "0", "purlistseq", 1,
                "materialnane", "A", "qty", new BigDecimal("3"));
        // This item has isbizitem "1" and is expected to be left out, since only A and B come
        // back.
        save("src_purlistf7", "parentid", project.getPkValue(), "isbizitem", "1", "purlistseq", 3, "materialnane", "I");
        // The stored page already holds a row named "old"; the two-row result shows the loaded
        // items replace it rather than being appended.
        component("src_purlist_stand", "materialnane", "old", "qty", null, "srcentryid", null);

        FormView view = openChild("src_purlist_stand", project.getPkValue(), Host.openBill("src_project",
                project.getPkValue()), new SrcPurListComptpEdit());

        assertEquals(Arrays.asList("A", "B"), column(view, "materialnane"));
        // srcentryid holds each item's id as a string, in the same order as the material names.
        assertEquals(Arrays.asList(String.valueOf(a.getPkValue()), String.valueOf(b.getPkValue())),
                column(view, "srcentryid"));
        assertEquals(curr.getPkValue(), ((DynamicObject) view.getModel().getValue("curr")).getPkValue());
        // Filling the page while it loads must leave the model unchanged, so closing it asks for
        // no save.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void componentUnderANegotiationBillTakesTheCurrencyOfItsProject() {
        DynamicObject curr = save("bd_currency", "number", "CNY");
        save("src_project_base", "id", project.getPkValue(), "currency", curr);
        component("src_purlist_stand", "materialnane", "A");
        // The parent here is a negotiation bill whose project field points at the project; the
        // currency is still read from the project's src_project_base row.
        BillView neg = Host.openBill("src_negotiatebill", save("src_negotiatebill", "project", project).getPkValue());

        FormView view = openChild("src_purlist_stand", project.getPkValue(), neg, new SrcPurListComptpEdit());

        assertEquals(curr.getPkValue(), ((DynamicObject) view.getModel().getValue("curr")).getPkValue());
    }

    @Test
    void componentRefusesAnEmptyListAndDecidedOrForeignRowDeletes() {
        BillView purlist = Host.openBill("src_purlist", save("src_purlist").getPkValue());
        // Opened with no id under a purchase-list bill, the page has no rows, so submit is stopped
        // with a message that starts with the entity key.
        FormView empty = openChild("src_purlist_stand", null, purlist, new SrcPurListComptpEdit());
        empty.invokeOperation("submit");
        assertEquals("src_purlist_stand未填写内容。", empty.getLastMessage());

        // The row is decided (isdecision true) and was not added on this page (isnew false). The
        // first delete is refused as decided; after clearing isdecision it is refused as not the
        // user's own row.
        component("src_purlist_stand", "materialnane", "A", "isdecision", true, "isnew", false);
        BillView tender = Host.openBill("tnd_tenderbill", save("tnd_tenderbill", "project", project).getPkValue());
        FormView view = openChild("src_purlist_stand", project.getPkValue(), tender, new SrcPurListComptpEdit());
        view.getModel().deleteEntryRow("entryentity", 0);
        assertEquals("不允许删除已定标分录。", view.getLastMessage());
        view.getModel().setValue("isdecision", false, 0);
        view.getModel().deleteEntryRow("entryentity", 0);
        assertEquals("仅能删除自己新增的标的。", view.getLastMessage());
        // A row created in this session may be deleted, so the count ends at 1: the original row
        // survived both refused deletes.
        int added = view.getModel().createNewEntryRow("entryentity");
        view.getModel().deleteEntryRow("entryentity", added);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void componentClearsAUnitThatIsNotTheMaterialsBaseUnit() {
        DynamicObject pcs = save("bd_measureunits", "number", "PCS");
        DynamicObject kg = save("bd_measureunits", "number", "KG");
        // The material's base unit is PCS. Setting KG on row 0 breaks the material–unit relation
        // that batchfillentry checks.
        DynamicObject material = save("bd_material", "baseunit", pcs, "name", "M");
        component("src_purlist_stand", "materialnane", "M", "material", material, "unit", pcs);
        FormView view = openChild("src_purlist_stand", project.getPkValue(), Host.openBill("src_project",
                project.getPkValue()), new SrcPurListComptpEdit());
        view.getModel().setValue("unit", kg, 0);

        view.invokeOperation("batchfillentry");

        assertNull(view.getModel().getValue("unit", 0));
        assertEquals("字段关系不合法。", view.getLastMessage());
        // The detail names row 0 as row 1, so messages count rows from one.
        assertEquals("第1行，物料和计量单位关系不合法。\n", view.getMessageDetails().get(0));
    }

    @Test
    void purListBillDefaultsItsSuppliersPushesIsaddToItsListsAndRefreshesTheProjectAfterAudit() {
        DynamicObject org = save("bos_org", "name", "O");
        // Both supplier flags are stored true but read false after opening, and the null
        // tenderside is defaulted to the bill's org. None of these changes marks the model dirty.
        DynamicObject bill = save("src_purlist", "id", project.getPkValue(), "managetype", "2", "org", org,
                "tenderside", null, "creator", null, "isitemsupplier", true, "issourcesupplier", true);
        // Records the operations invoked on the parent project view, so the test can see what
        // audit triggers there.
        EditCompareTest.Operations parentOps = new EditCompareTest.Operations();
        BillView parent = Host.openBill("src_project", project.getPkValue(), parentOps);

        FormView view = openChild("src_purlist", bill.getPkValue(), parent, new SrcPurListEdit());
        IDataModel model = view.getModel();
        assertEquals(Arrays.asList(false, false, org), Arrays.asList(model.getValue("isitemsupplier"),
                model.getValue("issourcesupplier"), model.getValue("tenderside")));
        assertFalse(model.getDataChanged());
        assertFalse(view.isVisible("bar_view"));
        // Two child pages are opened under the bill so that setting isadd on the bill can be
        // checked in each of them.
        FormView stand = openChild("src_purlist_stand", null, view);
        FormView second = openChild("src_purlist02", null, view);
        model.setValue("isadd", true);
        assertEquals(Arrays.asList(true, true), Arrays.asList(stand.getModel().getValue("isadd"),
                second.getModel().getValue("isadd")));
        view.invokeOperation("audit");

        // Audit leaves exactly one operation on the parent, "refresh", and closes the
        // purchase-list view.
        assertEquals(Arrays.asList("refresh"), parentOps.done);
        assertTrue(view.isClosed());
    }

    @Test
    void exchangeRateFillsNewRowsFromTheProjectOrg() {
        DynamicObject curr = save("bd_currency", "number", "CNY");
        DynamicObject table = save("bd_exratetable", "number", "T", "expirydate", false);
        DynamicObject org = save("bos_org", "name", "O");
        // The account book ties the org to its base currency and rate table; giving the project
        // that org is what new rows draw their defaults from.
        save("bd_accountbook", "org", org, "basecurrency", curr, "exratetable", table);
        project.set("org", org);
        store(project);
        component("src_purlist_stand", "exratetable", null, "exratedate", null, "exrate", null, "currency", null,
                "loccurr", null);
        FormView view = openChild("src_purlist_stand", project.getPkValue(), Host.openBill("src_project",
                project.getPkValue()), new SrcPurListExchangeRateEdit());

        // A new row takes the rate table from the account book, the rate date from the project's
        // billdate, a rate of one, and the base currency as both currency and local currency.
        int row = view.getModel().createNewEntryRow("entryentity");

        DynamicObject added = view.getModel().getEntryRowEntity("entryentity", row);
        assertEquals(table.getPkValue(), added.get("exratetable_id"));
        assertEquals(project.getDate("billdate"), added.getDate("exratedate"));
        // compareTo is used so that a rate of 1 with any scale passes.
        assertEquals(0, BigDecimal.ONE.compareTo(added.getBigDecimal("exrate")));
        assertEquals(Arrays.asList(curr.getPkValue(), curr.getPkValue()),
                Arrays.asList(added.getDynamicObject("currency").getPkValue(),
                        added.getDynamicObject("loccurr").getPkValue()));
    }

    @Test
    void exchangeRateLimitsTheCurrencyPickerToRatedCurrencies() {
        DynamicObject cny = save("bd_currency", "number", "CNY");
        DynamicObject usd = save("bd_currency", "number", "USD");
        save("bd_currency", "number", "EUR");
        DynamicObject table = save("bd_exratetable", "number", "T", "expirydate", false);
        // Only USD to CNY has an enabled rate in table T, effective from the epoch; EUR has none.
        save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "enable", "1", "effectdate",
                new Date(0L), "excval", new BigDecimal("7"));
        DynamicObject comp = component("src_purlist_stand", "exratetable", table, "exratedate", new Date(), "currency",
                null);
        // The page currency is CNY, so the picker is expected to offer CNY itself plus USD, which
        // is rated against it, and to leave out EUR.
        comp.set("curr", cny);
        store(comp);
        FormView view = openChild("src_purlist_stand", project.getPkValue(), null, new SrcPurListExchangeRateEdit());

        List<QFilter> filters = ((BasedataEdit) view.getControl("currency")).fireBeforeF7Select(0)
                .getCustomQFilters();

        // Evaluates only the first custom filter of the picker against the stored currencies.
        assertEquals(ids(cny, usd), idsPassing("bd_currency", filters.get(0).toArray()));
    }

    @Test
    void exchangeRateSavesARowWithoutRateDateWhenOpenedAlone() {
        component("src_purlist_stand", "exratetable", null, "exratedate", null, "exrate", BigDecimal.ONE,
                "currency", null, "loccurr", null);
        // No parent view, so there is no project date to copy. The save still succeeds and the row
        // keeps a null rate date.
        FormView view = openChild("src_purlist_stand", project.getPkValue(), null, new SrcPurListExchangeRateEdit());

        assertTrue(view.invokeOperation("save").isSuccess());
        assertNull(view.getModel().getValue("exratedate", 0));
    }

    /**
     * Builds a negotiation page under the project's id with one row holding a purchase list, a
     * supplier and round "1". Row 0 is selected because the operations act on the selected rows.
     * The project's isadd is set false first.
     */
    private FormView negotiationRounds() {
        DynamicObject supplier = save("bd_supplier", "name", "S");
        DynamicObject purlist = save("src_purlist");
        project.set("isadd", false);
        store(project);
        DynamicObject page = build("src_purlist_neg", "id", project.getPkValue(), "projectf7", project, "parentid", 0L);
        row(page, "entryentity", "purlist", purlist, "supplier", supplier, "turns", "1", "project", project);
        store(page);
        FormView view = openChild("src_purlist_neg", project.getPkValue(), Host.openBill("src_project",
                project.getPkValue()), new SrcPurListNegEdit());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        return view;
    }

    @Test
    void negotiationRoundsCreateANegotiationBillAndOpenIt() {
        FormView view = negotiationRounds();
        // Before any negotiation bill exists, viewnegbill only reports that one must be added
        // first.
        view.invokeOperation("viewnegbill");
        assertEquals("请先添加议价单。", view.getLastMessage());

        view.invokeOperation("createnegbill");

        // createnegbill must store a bill for the project and then open it, so the last shown form
        // carries that bill's id.
        DynamicObject negBill = QueryServiceHelper.queryOne("src_negotiatebill", "id",
                new QFilter("project", "=", project.getPkValue()).toArray());
        assertEquals("src_negotiatebill", view.getLastShownForm().getFormId());
        assertEquals(negBill.get("id"), ((BillShowParameter) view.getLastShownForm()).getPkId());
    }

    @Test
    void negotiationRoundsRefuseWhileAProjectChangeIsSubmitted() {
        // A project change in status B whose template is numbered SYS119 counts as submitted and
        // blocks adding a negotiation.
        save("src_bidchange", "project", project, "billstatus", "B", "template",
                save("pds_tplconfig", "number", "SYS119"));
        FormView view = negotiationRounds();

        view.invokeOperation("addnegbill");

        assertEquals("添加议价失败", view.getLastMessage());
        assertEquals("存在提交中的议价管控方案变更，不允许进行此操作。", view.getMessageDetails().get(0));
        // The refusal must also leave no negotiation bill stored for the project.
        assertFalse(QueryServiceHelper.exists("src_negotiatebill", new QFilter("project", "=", project.getPkValue())
                .toArray()));
    }
}
