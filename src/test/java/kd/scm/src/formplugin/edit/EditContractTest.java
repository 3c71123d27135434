/*
 * Tests the contract edit plugin and its push plugins against one audited contract, HT1 with
 * tiered type 2. setUp rebuilds it with two entry rows for the same material and supplier, with
 * quantities 10 and 20. The material's master id points to itself and it has purchase information,
 * which the push checks rely on. Each test opens the contract with one plugin and checks
 * visibility, rebuilt business items, refused pushes and their messages, the forms or bills
 * created, and the flow call recorded for the EAS push.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Services;

class EditContractTest {

    private DynamicObject material;
    private DynamicObject contract;

    @BeforeEach
    void setUp() {
        reset();
        material = save("bd_material", "number", "M1");
        // Set after the first save so that getPkValue returns the key assigned there. The purchase
        // info saved next refers to this material.
        material.set("masterid", material.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {material});
        save("bd_materialpurchaseinfo", "masterid", material);
        DynamicObject supplier = save("bd_supplier", "number", "S1");
        contract = build("src_contract", "billno", "HT1", "billstatus", "C", "tieredtype", "2");
        // Row i gets seq i and quantity 10 times i, so 10 and 20, with demand source 1 on both
        // rows.
        for (int i = 1; i <= 2; i++) {
            row(contract, "entryentity", "seq", i, "material", material, "bdsupplier", supplier, "supplier", supplier,
                    "exrate", BigDecimal.ONE, "qty", new BigDecimal(10 * i), "orderqty", BigDecimal.ZERO,
                    "reqsource", "1");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {contract});
    }

    private BillView open(IFormPlugin plugin) {
        return Host.openBill("src_contract", contract.getPkValue(), plugin);
    }

    /**
     * Saves an enabled API configuration numbered by the given external system, as the EAS push
     * test needs.
     */
    private static void config(String system) {
        save("srm_apiconfig", "number", system, "enable", true);
    }

    @Test
    void contractShowsOnlyTheTierFieldsOfItsTierTypeAndHidesEmptyParts() {
        BillView view = open(new SrcContractEdit());

        assertFalse(view.isVisible("subentryentity"));
        // Tiered type 2 shows the qtyfrom tier field and hides the sub-entry. The business-item
        // tab stays hidden while it has no rows.
        assertTrue(view.isVisible("qtyfrom"));
        assertFalse(view.isVisible("tabbizitem"));
        assertFalse(view.isVisible("viewbillrelation"));
        assertFalse(view.isVisible("generate"));
    }

    @Test
    void bizItemRebuildsTheWonBusinessItemsAndShowsThemOnRefresh() {
        // The audited decision reuses the contract's key. The won business-item row for the
        // contract's supplier is what the bizitem operation rebuilds into the entry.
        save("src_decision", "id", contract.getPkValue(), "billstatus", "C");
        DynamicObject supplier = contract.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("supplier");
        save("src_purlistf7", "project", contract.getPkValue(), "isbizitem", "1", "result", "1", "supplier", supplier,
                "bizitem", "Warranty");
        BillView view = open(new SrcContractEdit());

        view.invokeOperation("bizitem");

        assertEquals("Warranty", view.getModel().getEntryEntity("bizitementity").get(0).getString("bizitem"));
        assertTrue(view.isVisible("tabbizitem"));
    }

    @Test
    void pushToAContractIsRefusedForMaterialsWithoutPurchaseInfo() {
        // Row 2 gets a material without purchase info, so the refusal message names row 2.
        contract.getDynamicObjectCollection("entryentity").get(1).set("material", save("bd_material", "number", "M2"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {contract});
        BillView view = open(new SrcContractToContractEdit());

        assertFalse(view.invokeOperation("push").isSuccess());
        assertEquals("第2行分录物料不存在物料采购信息，不允许下推。", view.getLastMessage());
    }

    @Test
    void easContractPushOpensTheRulePickerAndHandsItsAnswerToTheFlow() {
        config("EAS");
        BillView view = open(new SrcContractToContractEdit());

        assertTrue(view.invokeOperation("toeascontract").isSuccess());
        FormShowParameter picker = view.getLastShownForm();
        assertEquals("pbd_common_botp", picker.getFormId());
        // Answering the picker with rule R1 continues the push. The first recorded service call
        // carries the flow arguments, whose first element names the contract-to-contract EAS flow.
        pick(view, Collections.singletonMap("rule", "R1"));

        Object[] flowArgs = (Object[]) Services.calls().get(0)[2];
        assertEquals("KD_SRM_SRC_CONTRACT_TO_CONTRACT(EAS)", flowArgs[0]);
        assertEquals("下推EAS采购合同成功。", view.getLastMessage());
    }

    @Test
    void selectedRowsArePushedToOnePurchaseOrder() {
        BillView view = open(new SrcContractToOrderEdit());
        // The toorder and toeasorder buttons are hidden, yet the toxhorder operation still runs
        // below.
        assertFalse(view.isVisible("toorder"));
        assertFalse(view.isVisible("toeasorder"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1}, 0);

        // Both selected rows share demand source 1, so they go to a single purchase order bill
        // opened with a cachepageid param.
        assertTrue(view.invokeOperation("toxhorder").isSuccess());

        BillShowParameter target = (BillShowParameter) view.getLastShownForm();
        assertEquals("pm_purorderbill", target.getFormId());
        assertNotNull(target.getCustomParam("cachepageid"));
    }

    @Test
    void purchaseOrderPushStopsOnMixedDemandSources() {
        // Demand sources 1 and 2 on the two rows stop the push before any form is shown.
        contract.getDynamicObjectCollection("entryentity").get(1).set("reqsource", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {contract});
        BillView view = open(new SrcContractToOrderEdit());

        assertFalse(view.invokeOperation("toxhorder").isSuccess());
        assertEquals("需求来源不一致，请分开下推采购订单。", view.getLastMessage());
        assertNull(view.getLastShownForm());
    }

    @Test
    void allRowsArePushedToAnAuditedPriceList() {
        BillView view = open(new SrcContractToPricelistEdit());

        // Each contract row becomes a price list entry, giving 2 entries on one bill saved with
        // status C, which is then opened by its id.
        assertTrue(view.invokeOperation("topricelist").isSuccess());

        DynamicObject priceList = QueryServiceHelper.queryOne("pm_purpricelist", "id,number,name,billstatus", null);
        assertEquals("C", priceList.getString("billstatus"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(priceList.get("id"), "pm_purpricelist")
                .getDynamicObjectCollection("entryentity").size());
        assertEquals(priceList.get("id"), ((BillShowParameter) view.getLastShownForm()).getPkId());
    }
}
