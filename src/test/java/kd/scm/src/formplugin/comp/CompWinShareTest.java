/*
 * Tests four comparison-result form plugins: the pre-decision summary, the win-rule share ratio,
 * the award-share dialog and the quick assessment. Each test opens a plugin on records saved
 * through the fixture, often under a parent bill view, then drives model values, toolbar clicks or
 * operations. It checks visibility, enabled and mandatory states, messages, return data and stored
 * records. The project saved in setUp is shared state: its primary key is reused as the id of the
 * parent bills, the win rule and the decision, so each of these is the project's own record.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CompWinShareTest {

    /**
     * Saved fresh before each test; its primary key doubles as the id of every parent bill, rule
     * and decision this class creates.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        // Reset comes before the project is saved so the project, and every record a test adds,
        // start from the reset fixture; exact query results such as the single quoted supplier
        // depend on that.
        reset();
        project = save("src_project");
    }

    private FormView parent(String entity, String billStatus) {
        // The parent bill has the project's id and the given status. Status "A" versus "C" is what
        // switches the summary plugin between retitled and plain columns.
        return Host.openBill(entity, save(entity, "id", project.getPkValue(), "billstatus", billStatus).getPkValue());
    }

    @Test
    void preDecisionSumTitlesTheEntryAfterTheHiddenHeaderFieldsAndClearsOnSumTypeChange() {
        // All header amounts are zero and the sum type is "1". The one entry row gives the later
        // sum-type change something to clear.
        DynamicObject sum = build("src_predecisionsum", "preamount", 0, "preorderratio", 0, "pretaxamount", 0,
                "preorderratio1", 0, "sumtype", "1");
        row(sum, "entryentity", "amount", 5);
        // The record is saved before the display name is changed, and the change happens before
        // the form opens, so the plugin reads the new caption when it builds the grid.
        SaveServiceHelper.save(new DynamicObject[] {sum});
        ((DynamicProperty) EntityMetadataCache.getDataEntityType("src_predecisionsum").getProperty("pretaxamount"))
                .setDisplayName(new LocaleString("Pre tax amount"));

        FormView view = openChild("src_predecisionsum", sum.getPkValue(), parent("src_predecision", "A"),
                new SrcPreDecisionSumEdit());

        EntryGrid grid = view.getControl("entryentity");
        // The entry column takes the zh_CN caption of its matching header field. preorderratio1
        // was given no display name, so its column header comes out as the bare field key.
        assertEquals(Collections.singletonMap("zh_CN", "Pre tax amount"), grid.getColumnProperty("taxamount", "header"));
        assertEquals(Collections.singletonMap("zh_CN", "preorderratio1"), grid.getColumnProperty("orderratio1", "header"));
        // Under a parent in status "A", the header fields whose names the columns borrow are
        // hidden.
        assertFalse(view.isVisible("preamount") || view.isVisible("contracttype"));

        // Moving the sum type from "1" to "2" empties the entry.
        view.getModel().setValue("sumtype", "2");

        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());

        // Reopened under a parent in status "C", the column keeps no custom header and preamount
        // stays visible.
        FormView audited = openChild("src_predecisionsum", sum.getPkValue(), parent("src_predecision", "C"),
                new SrcPreDecisionSumEdit());
        assertNull(((EntryGrid) audited.getControl("entryentity")).getColumnProperty("taxamount", "header"));
        assertTrue(audited.isVisible("preamount"));
    }

    /** The win-rule ratio component of the project with one row of these quantities. */
    private FormView winrule(int winer, int alter, int train) {
        // The header and the single row carry the same quantities. The ratio type is "1" and there
        // is no scheme.
        DynamicObject rule = build("src_project_winrule", "id", project.getPkValue(), "winerqty", winer,
                "alterqty", alter, "trainqty", train, "ratiotype", "1", "scheme", null);
        row(rule, "entryentity", "entrywinerqty", winer, "entryalterqty", alter, "entrytrainqty", train,
                "package", save("src_packagef7"), "purlist", save("src_purlistf7"), "orderratio05", 20);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // Opened without a parent view.
        return openChild("src_project_winrule", rule.getPkValue(), null, new SrcProjectWinruleRatioTypeEdit());
    }

    @Test
    void winruleEnablesOneShareColumnPerSupplierAndFollowsTheHeaderQuantities() {
        FormView view = winrule(0, 0, 0);

        // With all quantities zero, the fifth share column is enabled and the sixth is not.
        assertTrue(view.isEnabled("orderratio05", 0));
        assertFalse(view.isEnabled("orderratio06", 0));

        // Winners 2 plus alternates 1 make 3 suppliers. Columns 01 to 03 become enabled, 04 does
        // not, and the value of 20 in column 05 is cleared.
        view.getModel().setValue("winerqty", 2);
        view.getModel().setValue("alterqty", 1);

        // The header quantity is pushed down into the existing row.
        assertEquals(2, view.getModel().getValue("entrywinerqty", 0));
        assertTrue(view.isEnabled("orderratio03", 0));
        assertFalse(view.isEnabled("orderratio04", 0));
        assertNull(view.getModel().getValue("orderratio05", 0));

        // A new row takes the project and the current header winner quantity, so row 1 gets 2.
        view.getModel().createNewEntryRow("entryentity");

        assertEquals(project.getPkValue(), view.getModel().getValue("project", 1));
        assertEquals(2, view.getModel().getValue("entrywinerqty", 1));
    }

    @Test
    void ratioTypeDecidesTheMandatoryColumnAndSchemeSumTypeTrimsTheChoices() {
        FormView view = winrule(1, 0, 0);

        // Ratio type "3" makes package mandatory and purlist optional, clears purlist in the row,
        // and keeps the package.
        view.getModel().setValue("ratiotype", "3");

        assertTrue(((FieldEdit) view.getControl("package")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("purlist")).isMustInput());
        assertNull(view.getModel().getValue("purlist", 0));
        assertTrue(view.getModel().getValue("package", 0) != null);

        // A scheme whose sum type is "1" narrows the ratio-type choices to 1, 2 and 9, in that
        // order.
        view.getModel().setValue("scheme", save("src_winrulescheme", "sumtype", "1"));

        assertEquals(Arrays.asList("1", "2", "9"), ((ComboEdit) view.getControl("ratiotype")).getComboItems().stream()
                .map(item -> item.getValue()).collect(Collectors.toList()));

        // Two purchase-list records of the project differ only in bill type. The F7 filter must
        // pass the type "1" record and reject the type "2" one.
        DynamicObject own = save("src_purlistf7", "project", project, "billtype", "1");
        save("src_purlistf7", "project", project, "billtype", "2");
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("purlist")).fireBeforeF7Select(0)
                .getFormShowParameter();
        assertEquals(ids(own), idsPassing("src_purlistf7", f7.getListFilterParameter().getFilter()));
    }

    /** The award-share dialog for these rows (fseq -> row values), opened under a bill. */
    private static FormView fillRatio(Map<String, Map<String, Object>> rows, FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_purlistfillratio");
        // Rows are passed as JSON keyed by fseq. With quick purchase on and multi-package off, the
        // dialog hides rank and package.
        parameter.setCustomParam("purlistid", JSON.toJSONString(rows));
        parameter.setCustomParam("isQuickPurchase", true);
        parameter.setCustomParam("ismultipackage", false);
        return Host.open(parameter, parent, new SrcPurlistFillRatio());
    }

    private static Map<String, Object> share(DynamicObject purlist, DynamicObject supplier, String result, int ratio) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("purlist", purlist.getPkValue());
        row.put("supplier", supplier.getPkValue());
        row.put("result", result);
        row.put("orderratio", ratio);
        // Every row has quantity 10, which is the base for the confirmed quantities checked later.
        row.put("qty", 10);
        return row;
    }

    @Test
    @SuppressWarnings("unchecked")
    void awardSharesMustTotalAHundredPerItemBeforeTheyReturnToTheParent() {
        // One item is shared by two winning suppliers at 60 and 30, which totals 90.
        DynamicObject item = save("src_purlistf7", "project", project, "billtype", "1", "materialnane", "Steel",
                "purlist", save("src_purlist"));
        DynamicObject a = save("bd_supplier");
        DynamicObject b = save("bd_supplier");
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        rows.put("1", share(item, a, "1", 60));
        rows.put("2", share(item, b, "1", 30));
        FormView view = fillRatio(rows, parent("src_decision", "A"));

        assertFalse(view.isVisible("rank") || view.isVisible("package"));
        // Save fails because 60 + 30 is not 100. The message names the item through materialnane
        // "Steel".
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("标的名称为Steel多个供应商中标份额之和需为100%。", view.getLastMessage());

        // Sets the second row's share to 0, so the check switches to the empty-share message.
        view.getModel().setValue("orderratio", 0, 1);
        view.invokeOperation("save");
        assertEquals("中标/候选/预中标供应商份额不能为空。", view.getLastMessage());

        // "process" spreads 100 evenly over the two winning rows, 50 each. Each confirmed quantity
        // is then 10 × 50% = 5.
        view.invokeOperation("process");
        view.invokeOperation("save");
        Map<String, Map<String, Object>> returned = (Map<String, Map<String, Object>>) view.getReturnData();
        assertEquals(0, new BigDecimal(50).compareTo((BigDecimal) returned.get("2").get("orderratio")));
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) returned.get("1").get("cfmqty")));

        // The second row's result is set to "3", then supplier b is picked in the header. The
        // returned data shows b's row (fseq 2) as the sole winner with 100 and the full quantity
        // 10, and a's row (fseq 1) set to "3".
        view.getModel().setValue("result", "3", 1);
        view.getModel().setValue("supplierid", b);
        view.invokeOperation("save");
        returned = (Map<String, Map<String, Object>>) view.getReturnData();
        assertEquals(Arrays.asList("3", "1"), Arrays.asList(returned.get("1").get("result"),
                returned.get("2").get("result")));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) returned.get("2").get("orderratio")));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) returned.get("2").get("cfmqty")));
    }

    /** The quick-assessment dialog of the project, opened under its decision. */
    private FormView quickAss() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_tenderquickass");
        parameter.setCustomParam("projectId", project.getPkValue());
        // The decision has the project's id, a sumamount of 100 and status "A". The test later
        // expects the save to clear that amount and set isedited.
        DynamicObject decision = save("src_decision", "id", project.getPkValue(), "sumamount", 100, "billstatus", "A");
        return Host.open(parameter, Host.openBill("src_decision", decision.getPkValue()), new SrcTenderQuickAssEdit());
    }

    @Test
    void quickAssessmentSavesTheEditsAndRebuildsTheDecisionsPurchaseList() {
        DynamicObject a = save("bd_supplier");
        DynamicObject b = save("bd_supplier");
        // Both bid-open suppliers are tendering, confirmed and not abandoned, so the dialog loads
        // one row for each.
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", a, "istender", true,
                "isconfirm", true, "isabandon", false);
        DynamicObject rowB = save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", b,
                "istender", true, "isconfirm", true, "isabandon", false);
        DynamicObject item = save("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "0");
        // A quote line (bill type "2") for b under the item (bill type "1"). After b abandons,
        // this line should be gone.
        save("src_purlistf7", "project", project, "billtype", "2", "isbizitem", "0", "purlist", item, "supplier", b);
        FormView view = quickAss();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

        // Marking the second supplier as abandoned without a reason makes the save stop at the
        // message and return nothing.
        view.getModel().setValue("isabandon", true, 1);
        view.getControl("toolbarap").fireItemClick("bar_save", "save");

        assertEquals("已拒标供应商拒标原因不能为空。", view.getLastMessage());
        assertNull(view.getReturnData());

        view.getModel().setValue("abandonreason", "late", 1);
        view.getControl("toolbarap").fireItemClick("bar_save", "save");

        // After the save, b's bid-open record holds the flag and the reason. The type "2" lines
        // are rebuilt so that only a keeps one, and the decision's sumamount is cleared and
        // isedited is set.
        DynamicObject savedB = BusinessDataServiceHelper.loadSingle(rowB.getPkValue(), "src_bidopensupplier");
        assertTrue(savedB.getBoolean("isabandon"));
        assertEquals("late", savedB.getString("abandonreason"));
        List<Long> quoted = QueryServiceHelper.query("src_purlistf7", "supplier",
                new kd.bos.orm.query.QFilter("billtype", "=", "2").toArray()).stream()
                .map(row -> row.getLong("supplier")).collect(Collectors.toList());
        assertEquals(Collections.singletonList(a.getLong("id")), quoted);
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_decision");
        assertNull(decision.get("sumamount"));
        assertTrue(decision.getBoolean("isedited"));
        assertEquals("save", view.getReturnData());
    }
}
