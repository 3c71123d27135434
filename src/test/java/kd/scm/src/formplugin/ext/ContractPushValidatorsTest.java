/*
 * Runs the contract push validators by group name through ExtPluginFactory, in the two ways they
 * are reached. From a contract bill form, the context holds only the view and the operation args.
 * From the contract list, a parameter map also carries isList, the loaded contracts and the ids of
 * ticked entries. All handlers in a group share one context and one BeforeDoOperationEventArgs. A
 * test therefore sees the combined message, the cancel flag on args and whether the context still
 * counts as succeeded. Tests that run twice either create new args or clear cancel in between, so
 * the first run's cancel does not carry over.
 */
package kd.scm.src.formplugin.ext;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/** The contract push validators, run by the group names the contract lists and forms look up. */
class ContractPushValidatorsTest {

    /**
     * Material M1 has a purchase info record, so rows using it pass the purchase-info checks.
     * Supplier S1 fills bdsupplier on every default row.
     */
    private DynamicObject material;
    private DynamicObject supplier;
    /**
     * Shared by run and the assertions; some tests replace it between runs.
     */
    private BeforeDoOperationEventArgs args;

    @BeforeEach
    void setUp() {
        reset();
        material = save("bd_material", "number", "M1");
        // The purchase info points at the material through masterid. A material saved without one,
        // such as M2 below, fails the purchase-info checks.
        save("bd_materialpurchaseinfo", "masterid", material);
        supplier = save("bd_supplier", "number", "S1");
        args = new BeforeDoOperationEventArgs("push", new ListSelectedRowCollection());
    }

    /** A contract whose entries pass every check unless the row values say otherwise. */
    private DynamicObject contract(String billno, String status, Object[]... rows) {
        DynamicObject contract = build("src_contract", "billno", billno, "billstatus", status);
        for (Object[] values : rows) {
            // Each row starts valid: qty 10 with orderqty 0, exchange rate 1 and request source 1.
            // The pairs in values then override fields, so a pair such as bdsupplier, null removes
            // the base supplier.
            DynamicObject row = row(contract, "entryentity", "material", material, "bdsupplier", supplier,
                    "qty", new BigDecimal(10), "orderqty", BigDecimal.ZERO, "exrate", BigDecimal.ONE, "reqsource", "1");
            // values must hold name and value pairs, an even count, since each step reads the name
            // at i and the value at i + 1.
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        return store(contract);
    }

    /** As a contract form does: one shared context with the view and the operation args. */
    private ExtPluginContext runOnForm(String group, DynamicObject contract) {
        // No parameter map is set. Form messages then lack the bill-number prefix that list
        // messages carry, as the tests expect.
        return run(group, Host.openBill("src_contract", contract.getPkValue()), null);
    }

    /** As a contract list does: the flag, the loaded contracts and the ticked entry ids. */
    private ExtPluginContext runOnList(String group, DynamicObject... contracts) {
        Set<String> entryIds = new HashSet<>();
        DynamicObject[] loaded = new DynamicObject[contracts.length];
        int rowKey = 0;
        // Each contract is reloaded so its entries carry stored primary keys. Every entry is
        // ticked twice: as a string id in entryIdSet and as a ListSelectedRow on args.
        for (int i = 0; i < contracts.length; i++) {
            loaded[i] = BusinessDataServiceHelper.loadSingle(contracts[i].getPkValue(), "src_contract");
            for (DynamicObject entry : loaded[i].getDynamicObjectCollection("entryentity")) {
                entryIds.add(String.valueOf(entry.getPkValue()));
                ListSelectedRow selected = new ListSelectedRow(contracts[i].getPkValue());
                selected.setEntryPrimaryKeyValue(entry.getPkValue());
                // rowKey counts across all contracts. With two one-row contracts, the second
                // contract's entry gets key 1, and the row-key test expects it reported as row 2.
                selected.setRowKey(rowKey++);
                args.getListSelectedData().add(selected);
            }
        }
        Map<Object, Object> params = new HashMap<>();
        params.put("isList", Boolean.TRUE);
        params.put("contractobjs", loaded);
        params.put("entryIdSet", entryIds);
        return run(group, Host.openList("src_contract", "billno"), params);
    }

    private ExtPluginContext run(String group, IFormView view, Map<Object, Object> params) {
        // A fresh context per run with the shared args. params is set only when given. Every
        // handler of the group is then processed in the order the factory returns them.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setBeforeDoOperationEventArgs(args);
        if (params != null) {
            context.setParamMap(params);
        }
        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstances(group);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
        return context;
    }

    private static String text(ExtPluginContext context) {
        // Returns an empty string when no message was set, so assertions compare text without a
        // null check.
        return context.getMessage() == null ? "" : context.getMessage().toString();
    }

    @Test
    void auditValidatorRefusesUnauditedContractsOfAListPush() {
        // C001 in status A is refused while the audited C002 passes, so the message names only
        // C001.
        ExtPluginContext context = runOnList("SrcContractToXKPricelistValidators",
                contract("C001", "A", new Object[0]), contract("C002", "C", new Object[0]));

        assertEquals("单据C001不是已审核状态，无法下推。\n", text(context));
        assertTrue(args.isCancel());
        assertFalse(context.isSucced());
    }

    @Test
    void countValidatorRefusesMoreThanOneHundredContracts() {
        // 101 contracts, one above the limit of 100 in the message. They are only built, not
        // stored, and are passed through listParams with no entryIdSet.
        DynamicObject[] contracts = new DynamicObject[101];
        for (int i = 0; i < contracts.length; i++) {
            contracts[i] = build("src_contract", "billstatus", "C");
        }
        ExtPluginContext context = run("SrcContractToXKPricelistValidators", Host.openList("src_contract", "billno"),
                listParams(contracts));
        assertEquals("选择单据数量已超过100张，请分批次下推。\n", text(context));
        assertTrue(args.isCancel());

        // Cancel is cleared by hand so the second run, with exactly 100 contracts, can show it
        // passes with no message.
        args.setCancel(false);
        context = run("SrcContractToXKPricelistValidators", Host.openList("src_contract", "billno"),
                listParams(java.util.Arrays.copyOf(contracts, 100)));
        assertNull(context.getMessage());
        assertFalse(args.isCancel());
    }

    /**
     * List parameters without entryIdSet, for tests that need no ticked ids or set them
     * themselves.
     */
    private static Map<Object, Object> listParams(DynamicObject[] contracts) {
        Map<Object, Object> params = new HashMap<>();
        params.put("isList", Boolean.TRUE);
        params.put("contractobjs", contracts);
        return params;
    }

    @Test
    void reqSourceValidatorRefusesMixedSourcesAndCachesASingleOne() {
        // One contract with rows of request sources 1 and 2 must be refused.
        ExtPluginContext mixed = runOnList("SrcContractToXKOrderValidators",
                contract("C001", "C", new Object[] {"reqsource", "1"}, new Object[] {"reqsource", "2"}));
        assertEquals("不允许跨需求来源下推，请分开下推。\n", text(mixed));
        assertTrue(args.isCancel());

        // Fresh args so the cancel from the mixed run does not carry over.
        args = new BeforeDoOperationEventArgs("toorder", new ListSelectedRowCollection());
        ExtPluginContext single = runOnList("SrcContractToXKOrderValidators",
                contract("C002", "C", new Object[] {"reqsource", "3"}));
        assertFalse(args.isCancel());
        // A single source, here 3, is left in the list view's page cache under source, the key the
        // XK order picker test sets by hand.
        assertEquals("3", single.getView().getPageCache().get("source"));
    }

    @Test
    void priceListValidatorCancelsWhenAMaterialHasNoPurchaseInfo() {
        DynamicObject bare = save("bd_material", "number", "M2");
        // The first row uses M1 and the second uses the bare M2, so the form message names row 2.
        DynamicObject contract = contract("C001", "C", new Object[0], new Object[] {"material", bare});
        ExtPluginContext formContext = runOnForm("SrcContractToXHPriceListValidator", contract);
        assertTrue(args.isCancel());
        // On a form push this message appears on the view rather than in the context.
        assertEquals("第2行分录物料不存在物料采购信息，不允许下推。",
                ((FormView) formContext.getView()).getLastMessage());

        args = new BeforeDoOperationEventArgs("topricelist", new ListSelectedRowCollection());
        ExtPluginContext listContext = runOnList("SrcContractToXHPriceListValidator", contract);
        assertTrue(args.isCancel());
        // On a list push the same refusal starts with the bill-number prefix.
        assertTrue(((FormView) listContext.getView()).getLastMessage().startsWith("单据C001："));
    }

    @Test
    void xhContractValidatorRefusesMaterialsWithoutPurchaseInfo() {
        DynamicObject bare = save("bd_material", "number", "M2");
        ExtPluginContext context = runOnForm("SrcContractToXHContractValidator",
                contract("C001", "C", new Object[] {"material", bare}));

        // This message has no trailing newline, unlike the supplier messages below, and is matched
        // exactly.
        assertEquals("第1行分录物料不存在物料采购信息，不允许下推。", text(context));
        assertTrue(args.isCancel());
    }

    @Test
    void xhContractSupplierValidatorNamesRowsWithAPotentialSupplier() {
        DynamicObject potential = save("src_supplier", "number", "P1");
        ExtPluginContext context = runOnForm("SrcContractToXHContractValidator",
                contract("C001", "C", new Object[0], new Object[] {"bdsupplier", null, "supplier", potential}));

        assertEquals("第2行分录供应商为潜在供应商，不允许下推采购合同。\n", text(context));
        assertFalse(context.isSucced());
    }

    @Test
    void xhContractSupplierValidatorNumbersListRowsByTheirRowKey() {
        DynamicObject first = contract("C001", "C", new Object[0]);
        DynamicObject second = contract("C002", "C", new Object[] {"bdsupplier", null});
        ExtPluginContext context = runOnList("SrcContractToXHContractValidator", first, second);

        // C002's only entry has row key 1, so it is reported as row 2 although it is row 1 of its
        // own contract.
        assertEquals("第2行分录供应商为潜在供应商，不允许下推采购合同。\n", text(context));
    }

    @Test
    void xhContractTempSupplierValidatorNamesRowsWithATemporarySupplier() {
        ExtPluginContext context = runOnForm("SrcContractToXHContractValidator",
                contract("C001", "C", new Object[] {"suppliertype", "src_supplier_tmp"}));
        assertEquals("第1行分录供应商为临时供应商，不允许下推采购合同。\n", text(context));

        context = runOnList("SrcContractToXHContractValidator",
                contract("C002", "C", new Object[0], new Object[] {"suppliertype", "src_supplier_tmp"}));
        // This list push names row 2 with no bill-number prefix, unlike the order validators.
        assertEquals("第2行分录供应商为临时供应商，不允许下推采购合同。\n", text(context));
    }

    @Test
    void xhOrderMaterialValidatorRefusesMaterialsWithoutPurchaseInfo() {
        DynamicObject bare = save("bd_material", "number", "M2");
        DynamicObject contract = contract("C001", "C", new Object[] {"material", bare});
        ExtPluginContext context = runOnList("SrcContractToXhOrderValidators", contract);
        // The list message carries the bill-number prefix and a newline; the form message after
        // the next run has neither.
        assertEquals("单据C001：第1行分录物料不存在物料采购信息，不允许下推。\n", text(context));
        assertTrue(args.isCancel());

        args = new BeforeDoOperationEventArgs("toxhorder", new ListSelectedRowCollection());
        context = runOnForm("SrcContractToXhOrderValidators", contract);
        assertEquals("第1行分录物料不存在物料采购信息，不允许下推。", text(context));
        assertTrue(args.isCancel());
    }

    @Test
    void xhOrderOtherValidatorRefusesRowsWithoutMaterialOrExchangeRate() {
        ExtPluginContext context = runOnForm("SrcContractToXhOrderValidators",
                contract("C001", "C", new Object[] {"material", null, "exrate", null}));

        assertEquals("第1行分录物料编码为空，不允许下推采购订单。\n第1行分录汇率为空，不允许下推采购订单。\n", text(context));
        assertTrue(args.isCancel());
    }

    @Test
    void xhOrderOtherValidatorChecksOnlyTheTickedRowsOfAListPush() {
        DynamicObject contract = contract("C001", "C", new Object[0], new Object[] {"exrate", null});
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "src_contract");
        Map<Object, Object> params = listParams(new DynamicObject[] {loaded});
        Set<String> ticked = new HashSet<>();
        ticked.add(String.valueOf(loaded.getDynamicObjectCollection("entryentity").get(0).getPkValue()));
        // Only the first, valid entry is ticked, so the second entry's empty exchange rate goes
        // unreported. Ticking all entries through runOnList then reports row 2.
        params.put("entryIdSet", ticked);
        ExtPluginContext context = run("SrcContractToXhOrderValidators", Host.openList("src_contract", "billno"), params);
        assertNull(context.getMessage());

        context = runOnList("SrcContractToXhOrderValidators", contract);
        assertEquals("单据C001：第2行分录汇率为空，不允许下推采购订单。\n", text(context));
    }

    @Test
    void xhOrderQtyValidatorRefusesRowsAlreadyOrderedInFull() {
        // orderqty 10 equals qty 10. That already counts as ordered in full, since the check is
        // greater than or equal.
        DynamicObject contract = contract("C001", "C", new Object[] {"orderqty", new BigDecimal(10)});
        ExtPluginContext context = runOnForm("SrcContractToXhOrderValidators", contract);
        assertEquals("第1行关联订单数量大于等于数量，无法下推采购订单。\n", text(context));
        assertTrue(args.isCancel());

        args = new BeforeDoOperationEventArgs("toxhorder", new ListSelectedRowCollection());
        context = runOnList("SrcContractToXhOrderValidators", contract);
        assertEquals("单据C001：第1行关联订单数量大于等于数量，无法下推采购订单。\n", text(context));
    }

    @Test
    void xhOrderQtyValidatorSkipsSchemeBidding() {
        DynamicObject srcType = save("pds_srctype", "number", "SYS002");
        DynamicObject contract = contract("C001", "C", new Object[] {"orderqty", new BigDecimal(12)});
        // Source type SYS002 is set after the first store and saved again. With it, orderqty 12
        // above qty 10 gives no message on either path.
        contract.set("srctype", srcType);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {contract});

        assertNull(runOnForm("SrcContractToXhOrderValidators", contract).getMessage());
        assertNull(runOnList("SrcContractToXhOrderValidators", contract).getMessage());
        assertFalse(args.isCancel());
    }

    @Test
    void xhOrderSupplierValidatorRefusesPotentialSuppliers() {
        DynamicObject potential = save("src_supplier", "number", "P1");
        // No base supplier but a src_supplier record: the potential-supplier case, here for
        // purchase orders.
        DynamicObject contract = contract("C001", "C", new Object[] {"bdsupplier", null, "supplier", potential});
        ExtPluginContext context = runOnForm("SrcContractToXhOrderValidators", contract);
        assertEquals("第1行分录供应商为潜在供应商，不允许下推采购订单。\n", text(context));
        assertTrue(args.isCancel());

        args = new BeforeDoOperationEventArgs("toxhorder", new ListSelectedRowCollection());
        context = runOnList("SrcContractToXhOrderValidators", contract);
        assertEquals("单据C001：第1行分录供应商为潜在供应商，不允许下推采购订单。\n", text(context));
    }

    @Test
    void xhOrderValidatorRefusesMixedRequestSources() {
        DynamicObject contract = contract("C001", "C", new Object[] {"reqsource", "1"}, new Object[] {"reqsource", "2"});
        FormView view = Host.openBill("src_contract", contract.getPkValue());
        // Fetches this one validator by name so validate can be called directly with the form's
        // entry rows.
        SrcContractToXhOrderValidator validator = handler("SrcContractToXhOrderValidator");

        validator.validate(view, args, view.getModel().getEntryEntity("entryentity"), false);

        // Rows with request sources 1 and 2 are refused, and the message is shown on the view.
        assertEquals("需求来源不一致，请分开下推采购订单。", view.getLastMessage());
        assertTrue(args.isCancel());
        args.setCancel(false);
        // With row 2 also set to source 1, both rows match and the second call no longer cancels.
        view.getModel().getEntryEntity("entryentity").get(1).set("reqsource", "1");
        validator.validate(view, args, view.getModel().getEntryEntity("entryentity"), false);
        assertFalse(args.isCancel());
    }
}
