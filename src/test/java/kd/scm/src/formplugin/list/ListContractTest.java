/*
 * Drives the src_contract list plug-ins through list views opened by Host. Each test starts from a
 * project, a material with purchase info, a supplier and an audited contract. It ticks contract
 * entries as selected rows, then invokes an operation or reads button visibility, messages and the
 * forms the list shows. Pushes to purchase orders and price lists are checked two ways: when they
 * go through, by the form they open, and when validation cancels them, by the messages left
 * behind. tick takes entry objects of a bill that is already stored, so contract must run before
 * it.
 */
package kd.scm.src.formplugin.list;

import static kd.scm.src.formplugin.Fixture.*;
import static kd.scm.src.formplugin.list.ListFilterTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** The src_contract list plug-ins: the list filter and buttons, and the pushes to orders and price lists. */
class ListContractTest {

    /**
     * Shared rows rebuilt by setUp for every test; every contract entry points to these.
     */
    private DynamicObject material;
    private DynamicObject supplier;
    private DynamicObject contract;
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        material = save("bd_material", "number", "M1");
        save("bd_materialpurchaseinfo", "masterid", material);
        supplier = save("bd_supplier", "number", "S1");
        project = save("src_project", "billno", "P1");
        // C001 is audited (status C) with two entries, both from request source 1.
        contract = contract("C001", "C", "1", "1");
    }

    /** An audited-or-not contract whose entries pass the push checks; one entry per request source given. */
    private DynamicObject contract(String billno, String status, String... reqSources) {
        // Entries are added to the built bill before store, so they are saved with it: quantity 10
        // against an order quantity of 0 at rate 1.
        DynamicObject bill = build("src_contract", "billno", billno, "billstatus", status);
        for (String reqSource : reqSources) {
            row(bill, "entryentity", "project", project, "material", material, "bdsupplier", supplier, "qty", BigDecimal.TEN,
                    "orderqty", BigDecimal.ZERO, "exrate", BigDecimal.ONE, "reqsource", reqSource);
        }
        return store(bill);
    }

    private static DynamicObject entry(DynamicObject bill, int index) {
        // index is the entry's position in entryentity, matching the order the request sources
        // were passed to contract.
        return bill.getDynamicObjectCollection("entryentity").get(index);
    }

    /** Opens the contract list and ticks these entries of the contract. */
    private ListView tick(IFormPlugin plugin, DynamicObject bill, DynamicObject... entries) {
        ListView list = Host.openList("src_contract", "billno", plugin);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject entry : entries) {
            // Each selected row carries the contract key plus an entry key, so the plug-in sees
            // entry-level selection; passing no entries leaves the selection empty.
            ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
            row.setEntryEntityKey("entryentity");
            row.setEntryPrimaryKeyValue(entry.getPkValue());
            rows.add(row);
        }
        list.getBillList().setSelectedRows(rows);
        return list;
    }

    @Test
    void contractListAppliesTheExtFilterAndCancelsAPushWithEveryValidatorsReason() {
        // The saved filter for src_contract keeps only status C, so the status A contract saved
        // next is not shown.
        save("pds_extfilter", "number", "src_contract",
                "filtercondition", new QFilter("billstatus", "=", "C").toSerializedString());
        save("src_contract", "billstatus", "A");
        // The second entry gets a material with no bd_materialpurchaseinfo row, which the push
        // later refuses.
        entry(contract, 1).set("material", save("bd_material", "number", "M2"));
        SaveServiceHelper.save(new DynamicObject[] {contract});
        ListView list = tick(new SrcContractList(), contract, entry(contract, 1));
        assertEquals(ids(contract), shown(list));
        // No enabled srm_apiconfig rows exist here, so both buttons stay hidden, unlike the next
        // test.
        assertFalse(list.isVisible("viewbillrelation"));
        assertFalse(list.isVisible("generate"));
        // Setting status A after the list opens makes the push fail on audit status as well, so
        // both reasons appear in one message, each ended by a newline.
        store(contract, "billstatus", "A");

        OperationResult result = list.invokeOperation("push");

        assertFalse(result.isSuccess());
        assertEquals("单据C001不是已审核状态，无法下推。\n单据C001：第2行分录物料不存在物料采购信息，不允许下推。\n",
                list.getLastMessage());
    }

    @Test
    void contractListShowsTheRelationAndGenerateButtonsWhenIntegrated() {
        // Enabled api configs numbered CQ and XK are all this test adds before the relation and
        // generate buttons show.
        save("srm_apiconfig", "number", "CQ", "enable", true);
        save("srm_apiconfig", "number", "XK", "enable", true);
        ListView list = tick(new SrcContractList(), contract);
        assertTrue(list.isVisible("viewbillrelation"));
        assertTrue(list.isVisible("generate"));
    }

    @Test
    void orderListPushesTheTickedEntryToAPurchaseOrder() {
        ListView list = tick(new SrcContractToOrderList(), contract, entry(contract, 1));

        list.invokeOperation("toxhorder");

        // One ticked entry opens a single order bill carrying a cachepageid custom param.
        BillShowParameter order = (BillShowParameter) list.getLastShownForm();
        assertEquals("pm_purorderbill", order.getFormId());
        assertNotNull(order.getCustomParam("cachepageid"));
    }

    @Test
    void orderListShowsTheValidatorsMessagesAndCancels() {
        // C002 is saved with status A, so the order validator rejects it.
        DynamicObject open = contract("C002", "A", "1");
        ListView list = tick(new SrcContractToOrderList(), open, entry(open, 0));

        assertFalse(list.invokeOperation("toxhorder").isSuccess());

        // The summary goes to the message and the per-bill reason to the details, and no form
        // opens.
        assertEquals("下推订单校验失败", list.getLastMessage());
        assertEquals("单据C002不是已审核状态，无法下推。\n", list.getMessageDetails().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void orderListPushesApplyEntriesPerSupplierWhenTheDemandCameFromApplies() {
        // Both C002 entries come from rows of one purchase apply (request source 2) but have
        // suppliers S1 and S2. The push therefore opens a list over two cached order pages rather
        // than a single bill.
        DynamicObject apply = build("pm_purapplybill", "billno", "A1");
        DynamicObject applyRow1 = row(apply, "billentry", "qty", BigDecimal.ONE);
        DynamicObject applyRow2 = row(apply, "billentry", "qty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {apply});
        DynamicObject fromApply = contract("C002", "C", "2", "2");
        entry(fromApply, 0).set("srcbillid", apply.getPkValue());
        entry(fromApply, 0).set("srcentryid", applyRow1.getPkValue());
        entry(fromApply, 1).set("srcbillid", apply.getPkValue());
        entry(fromApply, 1).set("srcentryid", applyRow2.getPkValue());
        entry(fromApply, 1).set("bdsupplier", save("bd_supplier", "number", "S2"));
        SaveServiceHelper.save(new DynamicObject[] {fromApply});
        ListView list = tick(new SrcContractToOrderList(), fromApply, entry(fromApply, 0), entry(fromApply, 1));

        list.invokeOperation("toxhorder");

        ListShowParameter orders = (ListShowParameter) list.getLastShownForm();
        assertEquals("pm_purorderbill", orders.getBillFormId());
        List<String> pages = orders.getCustomParam("cachepageids");
        assertEquals(2, pages.size());
    }

    @Test
    void priceListListPushesTheSelectedEntriesToAnAuditedPriceList() {
        ListView list = tick(new SrcContractToPricelistList(), contract, entry(contract, 0));

        list.invokeOperation("topricelist");

        BillShowParameter target = (BillShowParameter) list.getLastShownForm();
        assertEquals("pm_purpricelist", target.getFormId());
        // The price list is loaded back to check it was saved audited (status C) with only the one
        // ticked entry.
        DynamicObject priceList = BusinessDataServiceHelper.loadSingle(target.getPkId(), "pm_purpricelist");
        assertEquals("C", priceList.getString("billstatus"));
        assertEquals(1, priceList.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void priceListListStopsOnMissingPurchaseInfoOrUnauditedContracts() {
        // Giving the first entry a material without purchase info makes topricelist fail without
        // opening a form.
        entry(contract, 0).set("material", save("bd_material", "number", "M2"));
        SaveServiceHelper.save(new DynamicObject[] {contract});
        ListView list = tick(new SrcContractToPricelistList(), contract, entry(contract, 0));
        assertFalse(list.invokeOperation("topricelist").isSuccess());
        assertTrue(list.getShownForms().isEmpty());

        // Unaudited contract C002 fails the pricelist operation with the price-list validation
        // summary.
        DynamicObject open = contract("C002", "A", "1");
        list = tick(new SrcContractToPricelistList(), open, entry(open, 0));
        assertFalse(list.invokeOperation("pricelist").isSuccess());
        assertEquals("下推价目表校验失败", list.getLastMessage());
    }
}
