/*
 * Tests contract push handlers that act after validation. The price-list BOTP saves and audits a
 * target bill, then opens it; pushes above twenty thousand rows go to the background instead. On
 * the XK order path, the list's toorder operation opens a picker, and the picker's close callback
 * sends the choice to an integration flow. setUp stores one audited contract (status C) with one
 * entry of request source 2 and source bill and entry ids 11 and 22. Flow answers come from an
 * object with an execute method registered under isc.iscb.IscFlowService.
 */
package kd.scm.src.formplugin.ext;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Services;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.srcbotp.SrcBotpUtils;
import kd.scm.src.formplugin.list.SrcContractToOrderList;

/** The contract pushes that open or save target bills: price list, and the XK order picker and its callback. */
class ContractPushBotpTest {

    /**
     * The audited contract and its single entry, rebuilt in setUp for each test.
     */
    private DynamicObject contract;
    private DynamicObject entry;

    @BeforeEach
    void setUp() {
        reset();
        contract = build("src_contract", "billno", "C001", "billstatus", "C", "number", "PL-1");
        entry = row(contract, "entryentity", "reqsource", "2", "sourcebillid", 11L, "sourceentryid", 22L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {contract});
    }

    /**
     * Builds a list selection for one entry of the contract, by entry key entryentity and the
     * given entry id. The large-push test passes negative ids that match no entry.
     */
    private ListSelectedRow selected(Object entryId) {
        ListSelectedRow row = new ListSelectedRow(contract.getPkValue());
        row.setEntryEntityKey("entryentity");
        row.setEntryPrimaryKeyValue(entryId);
        return row;
    }

    /**
     * Runs the SrcContractToPricelistBotp handler on a bill view of the contract. Its push args
     * are built by SrcBotpUtils for the given rows, from src_contract to pm_purpricelist. The view
     * is returned so tests can read its messages and shown forms.
     */
    private FormView pushToPriceList(List<ListSelectedRow> rows) {
        FormView view = Host.openBill("src_contract", contract.getPkValue());
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setPushArgs(SrcBotpUtils.getPushArg(rows, "src_contract", "pm_purpricelist"));
        IExtPluginHandler botp = handler("SrcContractToPricelistBotp");
        botp.process(context);
        return view;
    }

    @Test
    void priceListBotpSavesNamesAuditsAndOpensTheTarget() {
        FormView view = pushToPriceList(Collections.singletonList(selected(entry.getPkValue())));

        // Only one price list exists after the push, so the first loaded record is the one saved.
        // Its name must equal the contract number PL-1, and status C means it was audited.
        DynamicObject target = BusinessDataServiceHelper.load("pm_purpricelist", "name,billstatus", null)[0];
        assertEquals("PL-1", target.getString("name"));
        assertEquals("C", target.getString("billstatus"));
        // The form shown last must be that price list, matched by primary key.
        assertEquals(target.getPkValue(), ((BillShowParameter) view.getLastShownForm()).getPkId());
    }

    @Test
    void priceListBotpHandsLargePushesToTheBackground() {
        List<ListSelectedRow> rows = new ArrayList<>();
        // 20001 selections, one above the limit named in the message. Ids -1 down to -20001 point
        // at no entry, and the background message is still expected.
        for (int i = 0; i < 20001; i++) {
            rows.add(selected(-1L - i));
        }
        FormView view = pushToPriceList(rows);

        assertEquals("下推数量超过20000条，已转后台执行。", view.getLastMessage());
        // A push sent to the background opens no form.
        assertTrue(view.getShownForms().isEmpty());
    }

    private ListView toOrderFromList() {
        // Enables the XK api config, opens the contract list with SrcContractToOrderList, ticks
        // the one entry and runs toorder. The list is returned for inspection.
        save("srm_apiconfig", "number", "XK", "enable", true);
        ListView list = Host.openList("src_contract", "billno", new SrcContractToOrderList());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(selected(entry.getPkValue()));
        list.getBillList().setSelectedRows(rows);
        list.invokeOperation("toorder");
        return list;
    }

    @Test
    void xkOrderBotpOpensThePickerWithTheSourceIdsOfXkEntries() {
        ListView list = toOrderFromList();

        FormShowParameter picker = list.getLastShownForm();
        assertEquals("pbd_common_botp", picker.getFormId());
        assertEquals("采购申请", picker.getCustomParam("sourceentityname"));
        Map<String, Object> ids = picker.getCustomParam("customParams");
        // The entry's sourcebillid 11 and sourceentryid 22 arrive as single-element sets of
        // strings under billId and entryId.
        assertEquals(Collections.singleton("11"), ids.get("billId"));
        assertEquals(Collections.singleton("22"), ids.get("entryId"));
    }

    @Test
    void xkOrderBotpNamesTheSourceAndFallsBackToTheDefaultRule() {
        FormView form = Host.openBill("src_contract", contract.getPkValue());
        form.getModel().getEntryEntity("entryentity").get(0).set("reqsource", "1");
        // The request-source validator leaves the single source it found under the page-cache key
        // source, so putting 1 there sets up the same state by hand.
        form.getPageCache().put("source", "1");
        save("srm_apiconfig", "number", "XK", "enable", true);

        new SrcContractToXkOrderBotp().openBotp(null, form);

        FormShowParameter picker = form.getLastShownForm();
        assertEquals("寻源申请", picker.getCustomParam("sourceentityname"));
        Map<String, Object> params = picker.getCustomParam("customParams");
        // With source 1, customParams carries only botprule and no billId or entryId.
        assertEquals(Collections.singleton("botprule"), params.keySet());
    }

    /** What the integration flow answers: output.resResultMap, entry id -> {error}. */
    private static Map<String, Object> flowResult(LinkedHashMap<String, Object> byEntry) {
        // An empty byEntry stands for an answer in which no entry reported an error.
        LinkedHashMap<String, Object> output = new LinkedHashMap<>();
        output.put("resResultMap", byEntry);
        return Collections.singletonMap("output", output);
    }

    @Test
    void xkOrderCloseCallBackSendsThePickToTheFlowAndRefreshes() {
        List<Object[]> calls = new ArrayList<>();
        // Records each call's flow name and input, and answers with no entry errors.
        Services.register("isc.iscb.IscFlowService", new Object() {
            @SuppressWarnings("unused")
            public Object execute(String flow, List<Object> input) {
                calls.add(new Object[] {flow, input});
                return flowResult(new LinkedHashMap<String, Object>());
            }
        });
        ListView list = toOrderFromList();
        Map<String, Object> pick = new LinkedHashMap<>();
        pick.put("k", "v");

        pick(list, pick);

        // The flow number is KD_SRM_SRC_CONTRACT_TO_ORDER(XK). The input has three parts: the
        // pick, the contract ids and the selected entry ids, each id list holding one element
        // here.
        assertEquals("KD_SRM_SRC_CONTRACT_TO_ORDER(XK)", calls.get(0)[0]);
        assertEquals(Arrays.asList(pick, Collections.singletonList(contract.getPkValue()),
                Collections.singletonList(entry.getPkValue())), calls.get(0)[1]);
        assertEquals("下推星空采购订单成功。", list.getLastMessage());
    }

    @Test
    void xkOrderCloseCallBackShowsEntryErrorsOnTheFormAndFlowFailures() {
        LinkedHashMap<String, Object> byEntry = new LinkedHashMap<>();
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("error", "no stock");
        // The key is the entry id as a string, the same id written into selectRows below.
        byEntry.put(String.valueOf(entry.getPkValue()), info);
        Map<String, Object> errors = flowResult(byEntry);
        Services.register("isc.iscb.IscFlowService", new Object() {
            @SuppressWarnings("unused")
            public Object execute(String flow, List<Object> input) {
                return errors;
            }
        });
        FormView form = Host.openBill("src_contract", contract.getPkValue());
        // The callback runs directly on a form, so selectRows is put in the page cache by hand as
        // an array holding the one entry id.
        form.getPageCache().put("selectRows", "[" + entry.getPkValue() + "]");
        Map<String, Object> pick = Collections.singletonMap("k", "v");

        new SrcContractToXkOrderCloseCallBack().callBack(form,
                new kd.bos.form.events.ClosedCallBackEvent(form, "botpList", pick));
        // Each entry error is shown followed by a CRLF line break.
        assertEquals("no stock\r\n", form.getLastMessage());

        // clear drops the first registration, so the throwing one takes its place.
        Services.clear();
        Services.register("isc.iscb.IscFlowService", new Object() {
            @SuppressWarnings("unused")
            public Object execute(String flow, List<Object> input) {
                throw new IllegalStateException("flow down");
            }
        });
        new SrcContractToXkOrderCloseCallBack().callBack(form,
                new kd.bos.form.events.ClosedCallBackEvent(form, "botpList", pick));
        // The thrown flow error's message is shown on the form, and the exception does not escape
        // the callback.
        assertEquals("flow down", form.getLastMessage());
    }
}
