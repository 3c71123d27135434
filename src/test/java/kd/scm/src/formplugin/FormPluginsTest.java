/*
 * Drives the sourcing form plug-ins the way a user would and checks what they leave behind. Each
 * test opens a form through Host, usually under a parent bill, then sets values, creates entry
 * rows, invokes operations or fires F7 and custom events. It then checks the model, the controls,
 * stored objects, the last message or downloaded files. setUp runs Fixture.reset before every test
 * and stores a fresh project, so nothing carries over except the static UpgradeOnSave.RUNS list,
 * which its own test clears. The helpers child, bill and f7 build the show parameters and pull out
 * the list filters that the plug-ins fill in.
 */
package kd.scm.src.formplugin;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FileStore;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;

class FormPluginsTest {

    /**
     * Stored again before every test with openstatus "0"; the cost-item test later saves it with
     * "1" to compare how the form opens.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "openstatus", "0");
    }

    /**
     * Takes params as name/value pairs that become custom parameters; an odd count throws
     * ArrayIndexOutOfBoundsException at params[i + 1]. A null parent opens the form on its own.
     */
    private static FormView child(FormView parent, String formId, IFormPlugin plugin, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, parent, plugin);
    }

    /**
     * Saves the object first so the bill can load it by primary key. Calling it twice on the same
     * object re-saves it and opens a second view; the purlist test does this to compare EDIT with
     * SUBMIT.
     */
    private static FormView bill(DynamicObject stored, FormView parent, BillOperationStatus status,
            IFormPlugin plugin) {
        SaveServiceHelper.save(new DynamicObject[] {stored});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(stored.getDataEntityType().getName());
        parameter.setPkId(stored.getPkValue());
        parameter.setBillStatus(status);
        return Host.open(parameter, parent, plugin);
    }

    /**
     * Fires the before-F7 event of the base data field at the row (-1 for a header field) and
     * returns the list parameter the plug-in prepared, whose filters the tests inspect.
     */
    private static ListShowParameter f7(FormView view, String field, int row) {
        return (ListShowParameter) ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(row)
                .getFormShowParameter();
    }

    @Test
    void assessConfigBatchFillsPackagesWeightAndSchemeAndHandsTheRowsBack() {
        // B is saved before A, yet the assertion below expects A first, so the fill order of the
        // packages is not save order.
        DynamicObject b = save("src_packagef7", "project", project, "packagename", "B");
        DynamicObject a = save("src_packagef7", "project", project, "packagename", "A");
        DynamicObject biz = save("src_indextype", "basetype", "2");
        // A second scheme on a basetype "1" index type shows that the scheme filled in is the one
        // matching the row's index type, not just any scheme.
        save("src_scheme", "indextype", save("src_indextype", "basetype", "1"));
        DynamicObject scheme = save("src_scheme", "indextype", biz);
        save("pds_extfilter", "number", "src_bidopen_config", "bizobject", "src_scheme");
        FormView parent = Host.openBill("src_bidopen_config", null);
        // The parent is a src_bidopen_config bill, the same number the pds_extfilter record above
        // was stored under. With ratio_biz 40, a basetype "2" index type should give the row
        // weight 40.
        FormView view = child(parent, "src_assesscfg_batch", new SrcAssessCfgBatchPlugin(), "project",
                project.getPkValue(), "ratio_tec", new BigDecimal(60), "ratio_biz", new BigDecimal(40));

        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("indextype", biz, 0);
        // The second row is created after row 0 is filled, and it is expected to receive the same
        // package set as row 0.
        view.getModel().createNewEntryRow("entryentity");
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()),
                new ArrayList<>(MultiBasedataUtils.getBasedataIdSet(row, "package")));
        // compareTo is used because BigDecimal.equals also compares scale, so 40 and 40.00 would
        // not be equal.
        assertEquals(0, new BigDecimal(40).compareTo(row.getBigDecimal("weight")));
        assertEquals(scheme.getPkValue(), row.getDynamicObject("scheme").getPkValue());
        assertEquals(MultiBasedataUtils.getBasedataIdSet(row, "package"), MultiBasedataUtils.getBasedataIdSet(
                view.getModel().getEntryRowEntity("entryentity", 1), "package"));
        view.invokeOperation("save");
        // Saving hands every entry row back to the parent as a list, so both rows count here.
        assertEquals(2, ((List<?>) view.getReturnData()).size());
    }

    @Test
    void assessConfigBatchNarrowsItsPickersAndClearsWithTheIndexType() {
        DynamicObject mine = save("src_packagef7", "project", project);
        save("src_packagef7", "project", save("src_project"));
        FormView view = child(Host.openBill("src_bidopen_config", null), "src_assesscfg_batch",
                new SrcAssessCfgBatchPlugin(), "project", project.getPkValue(), "ratio_biz", new BigDecimal(40));
        view.getModel().createNewEntryRow("entryentity");

        // Without a scoremethod only basetype 2 is offered; setting scoremethod "2" below widens
        // the filter to 1, 2 and 3.
        assertEquals("[basetype in [2]]", f7(view, "indextype", 0).getListFilterParameter().getQFilters().toString());
        // The second package belongs to another project, so only this project's package may pass
        // the F7 filter.
        assertEquals(ids(mine),
                idsPassing("src_packagef7", f7(view, "package", 0).getListFilterParameter().getFilter()));
        view.getModel().setValue("scoremethod", "2");
        assertEquals("[basetype in [1, 2, 3]]", f7(view, "indextype", 0).getListFilterParameter().getQFilters()
                .toString());
        // Sets an index type first so that clearing it is a real change; clearing must reset the
        // row weight to zero.
        view.getModel().setValue("indextype", save("src_indextype", "basetype", "2"), 0);
        view.getModel().setValue("indextype", null, 0);
        assertEquals(0, view.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("weight").signum());

        // Under a src_aptitudeconfig parent with no ratios passed, a basetype "4" index type fills
        // weight 100.
        FormView aptitude = child(Host.openBill("src_aptitudeconfig", null), "src_assesscfg_batch",
                new SrcAssessCfgBatchPlugin(), "project", project.getPkValue());
        aptitude.getModel().createNewEntryRow("entryentity");
        aptitude.getModel().setValue("indextype", save("src_indextype", "basetype", "4"), 0);
        assertEquals(100, aptitude.getModel().getEntryRowEntity("entryentity", 0).getInt("weight"));
    }

    @Test
    void bidDocFilterOffersOnlyThePackagesOfTheParentProject() {
        DynamicObject a = save("src_packagef7", "project", project);
        DynamicObject b = save("src_packagef7", "project", project);
        save("src_packagef7", "project", save("src_project"));
        // Opened under the project's bill, so the package picker is limited to that project's two
        // packages, with the other project's package excluded.
        FormView view = openChild("src_biddoclist", null, Host.openBill("src_project", project.getPkValue()),
                new SrcBidDocFilterPlugin());

        assertEquals(ids(a, b),
                idsPassing("src_packagef7", f7(view, "package", -1).getListFilterParameter().getFilter()));
        // Under a parent of another form the plug-in sets no filter at all, and the list filter
        // stays null.
        FormView underOther = openChild("src_biddoclist", null, Host.openBill("bos_other", null),
                new SrcBidDocFilterPlugin());
        assertNull(f7(underOther, "package", -1).getListFilterParameter().getFilter());
    }

    /**
     * payamount 100 plus usesurplus 20 gives a return limit of 120. That is the default
     * returnamount asserted below and the reason 130 is refused.
     */
    private FormView payment(String opKey, DynamicObject payment) {
        return child(Host.openBill("src_paymanage", null), "src_paymenthandle", new SrcPayMenthandlePlugin(),
                "opkey", opKey, "entryid", payment.getPkValue(), "payamount", new BigDecimal(100), "usesurplus",
                new BigDecimal(20));
    }

    @Test
    void paymentReturnChecksTheAmountAndOpinionThenStoresTheStatusAndCloses() {
        // paystatus "C" permits the return operation, which leaves the stored status "F".
        DynamicObject payment = save("src_payment", "paystatus", "C");
        FormView view = payment("return", payment);

        assertEquals("退还处理", view.getFormShowParameter().getCaption());
        // In return mode only the return button and amount are shown; the confirm and transfer
        // parts stay hidden.
        assertTrue(view.isVisible("bar_return") && view.isVisible("returnamount"));
        assertFalse(view.isVisible("bar_confirm") || view.isVisible("transferamount"));
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) view.getModel().getValue("returnamount")));
        view.getModel().setValue("returnamount", new BigDecimal(130));
        // The amount check comes before the opinion check: at 130 the amount message appears, and
        // only at 100 does the missing opinion get reported.
        view.invokeOperation("return");
        assertEquals("退还金额不允许大于实收金额+本次使用余额。", view.getLastMessage());
        view.getModel().setValue("returnamount", new BigDecimal(100));
        view.invokeOperation("return");
        assertEquals("退还意见不能为空。", view.getLastMessage());
        view.getModel().setValue("cfmopinion", "ok");
        view.invokeOperation("return");

        // Reloaded from the store to prove that status, opinion and amount were saved, not just
        // set on the view.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(payment.getPkValue(), "src_payment");
        assertEquals("F", stored.getString("paystatus"));
        assertEquals("ok", stored.getString("cfmopinion"));
        assertEquals(0, new BigDecimal(100).compareTo(stored.getBigDecimal("returnamount")));
        assertTrue(view.isClosed());
    }

    @Test
    void paymentActionIsRefusedInAStatusThatDoesNotAllowIt() {
        // paystatus "A" does not permit confirm, so the operation is refused even with an opinion
        // filled in.
        DynamicObject payment = save("src_payment", "paystatus", "A");
        FormView view = payment("confirm", payment);
        view.getModel().setValue("cfmopinion", "ok");

        view.invokeOperation("confirm");

        assertEquals("付款状态为“待付款”，不允许确认。", view.getLastMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(payment.getPkValue(), "src_payment")
                .getString("paystatus"));
        // A refused action leaves the form open and the stored status unchanged.
        assertFalse(view.isClosed());
    }

    @Test
    void purlistAttributesComeFromAStagingParentAndFollowRowEdits() {
        DynamicObject currency = save("bd_currency");
        // The parent src_purlist in status "A" carries currency, taxtype and decisiontype; the
        // child bill with origin "1" takes curr and taxtype from it.
        FormView parent = Host.openBill("src_purlist", save("src_purlist", "billstatus", "A", "currency", currency,
                "taxtype", "2", "decisiontype", "1").getPkValue());
        DynamicObject comp = build("src_purlistcomp", "origin", "1");
        row(comp, "entryentity", "supplier", null, "isdiscarded", false, "price", BigDecimal.ONE);
        FormView view = bill(comp, parent, BillOperationStatus.EDIT, new SrcPurlistAttributeSetPlugin());

        assertEquals(currency.getPkValue(), view.getModel().getDataEntity().getDynamicObject("curr").getPkValue());
        assertEquals("2", view.getModel().getValue("taxtype"));
        // Copying the parent's values must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        assertFalse(view.isEnabled("taxprice"));
        // Picking a supplier copies its name into suppliername on the same row.
        view.getModel().setValue("supplier", save("bd_supplier", "name", "S"), 0);
        assertEquals("S", view.getModel().getValue("suppliername", 0));
        view.getModel().setValue("material", save("bd_material"), 0);
        assertEquals("0", view.getModel().getValue("costdetail", 0));
        // Discarding a row locks its price while isdiscarded stays editable on that row.
        view.getModel().setValue("isdiscarded", true, 0);
        assertFalse(view.isEnabled("price", 0));
        assertTrue(view.isEnabled("isdiscarded", 0));
        // bidmaterial is cleared first so that the next set is a change; a changed bidmaterial
        // empties the row's supplier.
        view.getModel().setValue("bidmaterial", null, 0);
        view.getModel().setValue("bidmaterial", save("bd_material"), 0);
        assertNull(view.getModel().getValue("supplier", 0));
    }

    @Test
    void purlistKeepsItsOwnValueWhereTheStagingParentHasNone() {
        // This parent has no taxtype, so the child keeps its own "2" instead of being overwritten
        // with an empty value.
        FormView parent = Host.openBill("src_purlist", save("src_purlist", "billstatus", "A").getPkValue());
        FormView view = bill(build("src_purlistcomp", "origin", "1", "taxtype", "2"), parent,
                BillOperationStatus.EDIT, new SrcPurlistAttributeSetPlugin());

        assertEquals("2", view.getModel().getValue("taxtype"));
    }

    @Test
    void purlistRowsLockByDiscardStateUnlessSubmitted() {
        // With origin "2", row 0 has isdiscardbid true, row 1 has entrystatus "G" and row 2 is
        // plain. The first two lock taxprice, and only the row with isdiscardbid true keeps
        // isdiscarded editable.
        DynamicObject comp = build("src_purlistcomp", "origin", "2");
        row(comp, "entryentity", "entrystatus", "A", "isdiscardbid", true, "isdiscarded", true, "taxprice", 1);
        row(comp, "entryentity", "entrystatus", "G", "isdiscardbid", false, "isdiscarded", false, "taxprice", 1);
        row(comp, "entryentity", "entrystatus", "A", "isdiscardbid", false, "isdiscarded", false, "taxprice", 1);
        FormView parent = Host.openBill("src_project", project.getPkValue());
        FormView view = bill(comp, parent, BillOperationStatus.EDIT, new SrcPurlistAttributeSetPlugin());

        assertFalse(view.isEnabled("taxprice", 0));
        assertTrue(view.isEnabled("isdiscarded", 0));
        assertFalse(view.isEnabled("taxprice", 1));
        assertTrue(view.isEnabled("taxprice", 2));
        assertFalse(view.isEnabled("isdiscarded", 2));
        // In SUBMIT status the same row 1 is editable, so the status lock applies only when
        // editing.
        FormView submitted = bill(comp, parent, BillOperationStatus.SUBMIT, new SrcPurlistAttributeSetPlugin());
        assertTrue(submitted.isEnabled("taxprice", 1));
    }

    /** An upgrade extension registered (src/test/resources) under dataupgrade_save and dataupgrade_close. */
    public static class UpgradeOnSave implements IExtPluginHandler {
        /**
         * Static and shared between tests, so the test that reads it clears it first.
         */
        static final List<Object> RUNS = new ArrayList<>();

        @Override
        public void process(ExtPluginContext context) {
            RUNS.add(context.getView());
        }
    }

    @Test
    void upgradeRunsTheExtensionNamedAfterTheOperation() {
        UpgradeOnSave.RUNS.clear();
        // Opened with no parent view. After both save and close the list must hold this view
        // exactly once.
        FormView view = child(null, "src_upgrade", new SrcUpgradePlugin());

        view.invokeOperation("save");
        view.invokeOperation("close");
        assertEquals(Arrays.asList(view), UpgradeOnSave.RUNS);
    }

    @Test
    void compareToolTotalsTheQuotesPerSupplierListsAndExportsTheTenderingSuppliers() throws IOException {
        DynamicObject a = save("bd_supplier", "name", "A");
        DynamicObject b = save("bd_supplier", "name", "B");
        save("src_purlistf7", "project", project, "entrystatus", "C", "supplier", a, "loctaxamount", 100);
        save("src_purlistf7", "project", project, "entrystatus", "C", "supplier", a, "loctaxamount", 50);
        save("src_purlistf7", "project", project, "entrystatus", "C", "supplier", b, "loctaxamount", 120);
        save("src_purlistf7", "project", project, "entrystatus", "B", "supplier", b, "loctaxamount", 500);
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", a, "istender", "1");
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", b, "istender", "0");
        save("srm_supplier", "supplier", a, "name", "SA");
        save("srm_supplier", "supplier", b, "name", "SB");

        FormView view = child(null, "src_comparisontool", new SrcCompareToolPlugin(), "billId", project.getPkValue());

        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) view.getModel().getValue("maxtaxamt")));
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) view.getModel().getValue("mintaxamt")));
        assertEquals("A", ((Label) view.getControl("maxsup")).getText());
        assertEquals("B", ((Label) view.getControl("minsup")).getText());
        String suppliers = (String) ((CustomControl) view.getControl("supcustomcontrolap")).getData();
        assertTrue(suppliers.contains("SA") && !suppliers.contains("SB"), suppliers);

        ((CustomControl) view.getControl("customcontrolap")).fireCustomEvent("exportToExcel", null);
        Workbook book = new XSSFWorkbook(new ByteArrayInputStream(FileStore.get(view.getDownloadUrl())));
        assertEquals(Arrays.asList("quoteData", "supplierData"), Arrays.asList(book.getSheetName(0),
                book.getSheetName(1)));
        List<String> exported = new ArrayList<>();
        book.getSheet("supplierData").forEach(row -> row.forEach(cell -> exported.add(cell.toString())));
        assertTrue(exported.contains("SA") && !exported.contains("SB"), exported.toString());
    }

    @Test
    void costItemCompareFindsTheQuotesOfTheItemsPurchaseListLine() {
        DynamicObject line = save("src_purlist");
        save("src_purlistf7", "project", project, "supplier", 0L, "entrystatus", "A",
                "costmodel", save("pbd_costmodel").getPkValue(), "purlist", line);
        DynamicObject quote = save("src_purlistf7", "project", project, "supplier", save("bd_supplier"),
                "entrystatus", "C", "purlist", line);
        DynamicObject costBill = save("pbd_costquobill", "quobillentryid", String.valueOf(quote.getPkValue()));

        FormView view = child(null, "src_comparetoolcost", new SrcCompareToolCostitemPlugin(), "billId",
                project.getPkValue());

        assertEquals(Arrays.asList(costBill.getPkValue()), view.getLastShownForm().getCustomParam("costquobills"));
    }

    @Test
    void costItemCompareEmbedsTheCostBillsOfTheQuotesOfTheFirstItem() {
        DynamicObject item = save("src_purlistf7", "project", project, "supplier", 0L, "entrystatus", "A",
                "costmodel", save("pbd_costmodel").getPkValue(), "materialnane", "Steel");
        // The item's purlist refers to itself, so it is set after the first save assigns a primary
        // key and then saved again.
        item.set("purlist", item.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {item});
        DynamicObject quote = save("src_purlistf7", "project", project, "supplier", save("bd_supplier"),
                "entrystatus", "C", "purlist", item);
        DynamicObject costBill = save("pbd_costquobill", "quobillentryid", String.valueOf(quote.getPkValue()));

        FormView view = child(null, "src_comparetoolcost", new SrcCompareToolCostitemPlugin(), "billId",
                project.getPkValue());

        assertTrue(view.isVisible("tabpageap3"));
        assertEquals("Steel", ((ComboEdit) view.getControl("material")).getComboItems().get(0).getCaption()
                .toString());
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("pbd_costbillcompare", shown.getFormId());
        assertEquals("spreadlap", shown.getOpenStyle().getTargetKey());
        assertEquals(Arrays.asList(costBill.getPkValue()), shown.getCustomParam("costquobills"));

        // With openstatus "1" the tab is hidden and no cost comparison form is embedded.
        project.set("openstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {project});
        FormView opened = child(null, "src_comparetoolcost", new SrcCompareToolCostitemPlugin(), "billId",
                project.getPkValue());
        assertFalse(opened.isVisible("tabpageap3"));
        assertNull(opened.getLastShownForm());
    }
}
