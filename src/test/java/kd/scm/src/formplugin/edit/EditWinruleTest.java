/*
 * Drives several edit plugins through views opened by Host and checks what they leave behind:
 * messages after an operation, stored or in-view entry rows, F7 filters, shown forms and combo
 * items. Every test starts from a reset store holding one project bill in status A, created in
 * setUp. Most tests open a child form under a parent bill so the plugin works in that parent's
 * setting. setSourceType saves the project at once, so it is called before opening the view whose
 * result depends on it.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** The win-rule, ratio, notice, tender-info and tendency jobs of edit/ (part three). */
class EditWinruleTest {

    /**
     * The project bill the tests share; setUp recreates it, so changes made by one test are not
     * seen by another.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        // The project's primary key is reused as the id of dependent records, such as the win-rule
        // and decision records in later tests.
        project = save("src_project", "billstatus", "A");
    }

    /**
     * Saves a source type with the given number, links it to the project and stores the project.
     * Views opened afterwards see the new link. A second call replaces the earlier source type, as
     * the tendency test does when it moves between types.
     */
    private void setSourceType(String number) {
        project.set("sourcetype", save("src_sourcetype", "number", number));
        store(project);
    }

    @Test
    void winruleSubmitIsCancelledWhenAPackageRuleMeetsAZeroQuantity() {
        // Source type C011308 is the setting this case needs. Under it, package rule SYS005 and a
        // list row of quantity 0 must make submit fail.
        setSourceType("C011308");
        save("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "0", "qty", 0);
        // The win-rule record takes the project's primary key, and the child form below is opened
        // with that same key.
        save("src_project_winrule", "id", project.getPkValue(), "winrule", save("src_winrule", "number", "SYS005"));
        BillView parent = Host.openBill("src_project", project.getPkValue());

        FormView view = openChild("src_project_winrule", project.getPkValue(), parent, new SrcProjectWinruleEdit());
        // Opening the form already fills winerqty with 1, before any operation runs.
        assertEquals(1, view.getModel().getDataEntity().getInt("winerqty"));
        view.invokeOperation("submit");

        // The refusal is seen only through this message, which asks for the purchase list quantity
        // to be filled in.
        assertEquals("中标原则/商务报价计算规则与数量不匹配，不允许提交，请填写采购清单数量。", view.getLastMessage());
    }

    @Test
    void winruleUnderADecisionClearsTheSumAndLeavesChosenListsOutOfTheF7() {
        DynamicObject chosen = save("src_purlist");
        DynamicObject other = save("src_purlist");
        DynamicObject decision = save("src_decision", "sumtaxamount", new BigDecimal("100"));
        // The composite is built, given one row pointing at chosen, then stored, so chosen is
        // already used by this rule when the F7 opens.
        DynamicObject comp = build("src_decision_winrule");
        row(comp, "entryentity", "purlist", chosen);
        store(comp);
        BillView parent = Host.openBill("src_decision", decision.getPkValue());
        FormView view = openChild("src_decision_winrule", comp.getPkValue(), parent, new SrcProjectWinruleEdit());

        // Setting ratiotype to 3 is the change whose side effect reaches the parent: the
        // decision's sumtaxamount of 100 must become zero.
        view.getModel().setValue("ratiotype", "3");
        // Fires the before-F7 event for row 0 of purlist, so the filter put on the list show
        // parameter can be read back.
        BeforeF7SelectEvent f7 = ((BasedataEdit) view.getControl("purlist")).fireBeforeF7Select(0);

        // compareTo is used because BigDecimal equals also compares scale, so 0 and 0.00 would not
        // be equal.
        assertEquals(0, BigDecimal.ZERO.compareTo(parent.getModel().getDataEntity().getBigDecimal("sumtaxamount")));
        QFilter filter = ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getFilter();
        // Runs the F7 filter over all src_purlist records. Only other passes, so a list already
        // chosen in a row is left out.
        assertEquals(ids(other), idsPassing("src_purlist", filter.toArray()));
    }

    @Test
    void ratioSubmitDropsTheRowsThatDoNotFitTheRatioType() {
        // The rule with ratiotype 3 gets one row with a package and one row without. After submit,
        // one row remains in the store.
        DynamicObject rule = build("src_winrule_comp", "ratiotype", "3");
        row(rule, "entryentity", "package", save("src_packagef7", "name", "K"));
        row(rule, "entryentity", "package", null);
        store(rule);
        // The change bill carries the old ratiotype 3 and the new ratiotype 4. Its rows are an
        // empty purlist row first, then a row with a list.
        DynamicObject change = build("src_ratiotypechg", "ratiotype", "3", "newratiotype", "4");
        row(change, "entryentity", "purlist", null);
        row(change, "entryentity", "purlist", save("src_purlist"));
        store(change);

        Host.openBill("src_winrule_comp", rule.getPkValue(), new SrcWinRuleRatioTypeClearRowEdit())
                .invokeOperation("submit");
        BillView changeView = Host.openBill("src_ratiotypechg", change.getPkValue(),
                new SrcWinRuleRatioTypeClearRowEdit());
        changeView.invokeOperation("submit");

        // The rule is reloaded, so this counts the rows that submit saved, not the rows the view
        // held.
        assertEquals(1, load("src_winrule_comp", rule).getDynamicObjectCollection("entryentity").size());
        // The change bill is checked in its open view's model instead. One row remains, and it is
        // the row with a list, so the empty row was removed.
        assertEquals(1, changeView.getModel().getEntryEntity("entryentity").size());
        assertTrue(changeView.getModel().getEntryEntity("entryentity").get(0).getDynamicObject("purlist") != null);
    }

    @Test
    void ratioTypesOneAndEmptyDropAllRowsAndOtherTypesKeepThem() {
        // Each pass builds a fresh rule with one empty package row. Types 1 and null must lose
        // that row on submit, while type 2 keeps it.
        for (String type : Arrays.asList("1", null, "2")) {
            DynamicObject rule = build("src_winrule_comp", "ratiotype", type);
            row(rule, "entryentity", "package", null);
            store(rule);
            Host.openBill("src_winrule_comp", rule.getPkValue(), new SrcWinRuleRatioTypeClearRowEdit())
                    .invokeOperation("submit");
            // type doubles as the assertion message, so a failure shows which pass it came from;
            // for the null pass the message is null.
            assertEquals("2".equals(type) ? 1 : 0,
                    load("src_winrule_comp", rule).getDynamicObjectCollection("entryentity").size(), type);
        }
    }

    private static DynamicObject load(String entity, DynamicObject obj) {
        // Reads the stored copy by primary key, so assertions see what an operation saved rather
        // than the in-memory object passed in.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    @Test
    void tenderInfoFlagsTheRowsWhoseIpRepeats() {
        DynamicObject info = build("src_tenderinfo");
        // Rows 1 and 3 share an address and row 2 is unique, which gives the expected flags true,
        // false, true.
        for (String ip : Arrays.asList("10.0.0.1", "10.0.0.2", "10.0.0.1")) {
            row(info, "entryentity", "supplierip", ip);
        }
        store(info);
        // The parent is a bid-open bill opened with no key. Repeated rows are expected to be
        // flagged under this parent.
        BillView parent = Host.openBill("src_bidopen", null);

        FormView view = openChild("src_tenderinfo", info.getPkValue(), parent, new SrcTenderinfoEdit());

        assertEquals(Arrays.asList(true, false, true), view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getBoolean("isrepeated")).collect(Collectors.toList()));
        // With a null parent, the same data leaves even the repeated first row unflagged.
        FormView alone = openChild("src_tenderinfo", info.getPkValue(), null, new SrcTenderinfoEdit());
        assertFalse(alone.getModel().getEntryEntity("entryentity").get(0).getBoolean("isrepeated"));
    }

    @Test
    void noticeSupOpensTheWinningNoticeOfTheDecision() {
        // The decision takes the project's primary key and carries bill number D1.
        DynamicObject decision = save("src_decision", "id", project.getPkValue(), "billno", "D1");
        BillView view = Host.openBill("src_decision", decision.getPkValue(), new SrcPublishWinNoticeEdit());

        view.invokeOperation("noticesup");

        // The operation must have opened src_decisionnotice with letterstype WIN and the
        // decision's key as billid.
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("src_decisionnotice", shown.getFormId());
        assertEquals("WIN", shown.getCustomParam("letterstype"));
        assertEquals(decision.getPkValue(), shown.getCustomParam("billid"));
    }

    private List<String> tendencies(String entity, String vietype, String key) {
        // Opens the project bill as the parent and hands off to the static overload.
        return tendencies(Host.openBill("src_project", project.getPkValue()), entity, vietype, key);
    }

    private static List<String> tendencies(IFormView parent, String entity, String vietype, String key) {
        // Opens the entity under the parent and sets vietype. It then runs the ext plugins
        // registered under SrcSetTendencyTypeCombo, with that view in their context. It returns
        // the item values of combo key, sorted so the assertions do not depend on item order. An
        // empty list means the combo got no items.
        FormView view = openChild(entity, null, parent);
        view.getModel().setValue("vietype", vietype);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        ExtPluginFactory.executeExtplugin("SrcSetTendencyTypeCombo", context, true);
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(item -> item.getValue()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void tendencyComboOffersThePriceDirectionsOfTheSourceType() {
        // Each source type gives its own set. C011301 gives 1 and 3 for turnstendency2 under
        // vietype A, and 1, 2 and 3 for tendency under B. C011302 with src_vie_plan gives 2 and 3.
        // C011306 with an empty vietype gives only 3.
        setSourceType("C011301");
        assertEquals(Arrays.asList("1", "3"), tendencies("src_vie_rule", "A", "turnstendency2"));
        assertEquals(Arrays.asList("1", "2", "3"), tendencies("src_vie_rule", "B", "tendency"));
        setSourceType("C011302");
        assertEquals(Arrays.asList("2", "3"), tendencies("src_vie_plan", "A", "tendency"));
        setSourceType("C011306");
        assertEquals(Arrays.asList("3"), tendencies("src_vie_rule", "", "tendency"));
    }

    @Test
    void tendencyComboIsLeftAloneUnderAnInvalidParentOrWithoutAProject() {
        setSourceType("C011301");
        // Under a pur_order parent and under a tnd_vieparent parent, the combo stays empty even
        // though the project has source type C011301.
        assertEquals(Arrays.asList(), tendencies(Host.openBill("pur_order", null), "src_vie_rule", "A", "tendency"));
        assertEquals(Arrays.asList(), tendencies(Host.openBill("tnd_vieparent", null), "src_vie_rule", "A",
                "tendency"));
    }
}
