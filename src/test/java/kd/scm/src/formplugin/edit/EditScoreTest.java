/*
 * Tests the scoring edit plugins: the scheme page that opens a rule form, the rule form itself,
 * the per-supplier score grid, the score task tool and the scorer task. For rules, the scheme's
 * indexrule operation shows a form; the test opens that same parameter with SrcSchemeRuleEdit,
 * fills and saves it, and the form's return data is written back to the selected scheme row. Every
 * test starts from a reset fixture with one index library saved.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The scoring jobs of edit/ (part three): scheme rules, score by supplier, score task tool, scorer task. */
class EditScoreTest {

    /**
     * The library linked to scheme row 1; its items are what a rule form shows when no rules are
     * stored yet.
     */
    private DynamicObject lib;

    @BeforeEach
    void setUp() {
        reset();
        lib = save("src_indexlib", "number", "L");
    }

    /**
     * Replaces all rules with one row per item/score pair, so an odd number of arguments fails on
     * the missing score. Scores go through toString, so ints and strings both give BigDecimals,
     * e.g. 3 becomes 3.
     */
    private static void addRules(IDataModel model, Object... itemAndScore) {
        model.deleteEntryData("entryentity");
        for (int i = 0; i < itemAndScore.length; i += 2) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("item", itemAndScore[i], row);
            model.setValue("itemscore", new BigDecimal(itemAndScore[i + 1].toString()), row);
        }
    }

    /**
     * Row 0 has an empty value type and no library; row 1 has the given value type, the library
     * and property p1. Tests select row 1 for a valid rule and row 0 for the missing-type case.
     */
    private BillView openScheme(String valueType) {
        DynamicObject scheme = build("src_scheme");
        row(scheme, "entryentity", "valuetype", "", "indexlib", null, "property", "p0", "indexrule", "",
                "isopinion", "0", "score", null);
        row(scheme, "entryentity", "valuetype", valueType, "indexlib", lib, "property", "p1");
        store(scheme);
        return Host.openBill("src_scheme", scheme.getPkValue(), new SrcSchemeOpenRule());
    }

    @Test
    void indexRuleOpensTheRuleFormAndTakesBackItsTextAndHighestScore() {
        BillView view = openScheme("1");
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);

        view.invokeOperation("indexrule");
        FormShowParameter shown = view.getLastShownForm();
        FormView rules = Host.open(shown, view, new SrcSchemeRuleEdit());
        // Two rules scored 3 and 5. After save and close, scheme row 1 gets the names joined as
        // "A,B", isopinion "1" and the highest score, 5, while row 0 keeps its empty rule.
        addRules(rules.getModel(), "A", 3, "B", 5);
        rules.invokeOperation("save");
        rules.close();

        assertEquals("src_schemerule", shown.getFormId());
        assertEquals(Arrays.asList("", "A,B"), column(view, "indexrule"));
        assertEquals("1", view.getModel().getValue("isopinion", 1));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) view.getModel().getValue("score", 1)));
    }

    @Test
    void indexRuleOpensNothingWithoutAValueTypeOrASelectedRow() {
        BillView view = openScheme("1");
        // Setting the current row without selecting one makes indexrule do nothing, not even show
        // a message.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.invokeOperation("indexrule");
        assertTrue(view.getMessages().isEmpty());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // Selecting row 0, whose value type is empty, brings the value-type message, and neither
        // call opens a form.
        view.invokeOperation("indexrule");

        assertTrue(view.getShownForms().isEmpty());
        assertEquals("请先选择值类型。", view.getLastMessage());
    }

    /**
     * Unlike the purchase-list tests' column, this reads each value as a string, so an empty rule
     * compares as "".
     */
    private static List<String> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void schemeRuleLoadsTheLibraryThenReplacesTheStoredRulesOnSave() {
        // lib1 belongs to the scheme's library. The rule stored under entry 999 is unrelated and
        // must not reach this entry's form.
        save("src_indexentryf7", "billid", lib.getPkValue(), "item", "lib1", "fseq", 1);
        save("src_schemerulef7", "entryid", 999L, "item", "other", "fseq", 1);
        BillView scheme = openScheme("1");
        ((EntryGrid) scheme.getControl("entryentity")).selectRows(1);
        scheme.invokeOperation("indexrule");
        FormShowParameter shown = scheme.getLastShownForm();
        // The shown form carries the scheme row's entry id; stored rules are keyed by it.
        Object entryId = shown.getCustomParam("entryid");

        // With no rules stored for this entry, the first form lists the library items and copies
        // the row's property.
        FormView first = Host.open(shown, scheme, new SrcSchemeRuleEdit());
        assertEquals("p1", first.getModel().getValue("property"));
        assertEquals(Arrays.asList("lib1"), column(first, "item"));
        addRules(first.getModel(), "A", 3, "B", 5, "C", 2);
        first.invokeOperation("save");
        // Reopening with the same parameter shows the three saved rules instead of the library
        // item, renumbered 1 to 3 by fseq.
        FormView second = Host.open(shown, scheme, new SrcSchemeRuleEdit());

        assertEquals(Arrays.asList("A", "B", "C"), column(second, "item"));
        assertEquals(Arrays.asList(1, 2, 3), QueryServiceHelper.query("src_schemerulef7", "fseq",
                new QFilter("entryid", "=", entryId).toArray(), "fseq").stream().map(row -> row.getInt("fseq"))
                .collect(Collectors.toList()));
        // The saved form returns the joined rule text and the highest score: of 3, 5 and 2 that is
        // 5.
        Map<?, ?> returned = (Map<?, ?>) first.getReturnData();
        assertEquals("A,B,C", returned.get("indexrule"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) returned.get("maxvalue")));
    }

    @Test
    void scoreBySupplierBuildsThreeColumnsPerSupplier() {
        DynamicObject layout = build("src_scorebysupplier");
        row(layout, "score_entry", "index", null);
        // The insertion order of the map, 101 then 102, fixes the order in which the supplier
        // columns are built.
        LinkedHashMap<String, String> suppliers = new LinkedHashMap<>();
        suppliers.put("101", "Sup A");
        suppliers.put("102", "Sup B");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_scorebysupplier");
        parameter.setCustomParam("supplier", suppliers);
        parameter.setCustomParam("scoretype", "1");
        parameter.setCustomParam("projectid", 77L);

        FormView view = Host.open(parameter, null, new SrcScoreBySupPlugin());

        // Only keys starting with "prefix" are counted. Each supplier gets a checkbox, a text and
        // a note column, in that order.
        List<String> keys = ((EntryGrid) view.getControl("score_entry")).getItems().stream()
                .map(control -> control.getKey()).filter(key -> key.startsWith("prefix")).collect(Collectors.toList());
        assertEquals(Arrays.asList("prefixcheckbox_101", "prefixtext_101", "prefixnote_101", "prefixcheckbox_102",
                "prefixtext_102", "prefixnote_102"), keys);
        // A row added after opening has the new property, so the columns are backed by entry
        // fields as well as grid controls.
        DynamicObject row = view.getModel().getEntryEntity("score_entry").addNew();
        assertTrue(row.getDynamicObjectType().getProperties().containsKey("prefixnote_102"));
        assertTrue(view.getControl("prefixtext_101") instanceof TextEdit);
        assertEquals("1", view.getModel().getValue("scoretype"));
        // The scoretype and projectid parameters are copied into the scoretype and project fields.
        assertEquals(77L, view.getModel().getValue("project"));
    }

    private FormView taskTool() {
        // The project gets two packages and the header names the first, which lets the picker test
        // tell a header-limited list from a project-wide one.
        DynamicObject project = save("src_project");
        DynamicObject pack = save("src_packagef7", "project", project);
        save("src_packagef7", "project", project);
        DynamicObject tool = build("src_scoretasktool", "scheme", save("src_scheme"), "project", project,
                "package", pack, "purlist", save("src_purlist"), "org", save("bos_org"),
                "billindexscore", new BigDecimal("10"));
        // Rows are added to both entries and then cleared, so the tool is stored with both entries
        // empty and every row seen later comes from the plugin.
        row(tool, "entry", "indexweight", null);
        row(tool, "subentry", "subparentid", null, "subproject", null, "subpackage", null, "subpurlist", null,
                "suborg", null, "subsrcentryid", null);
        tool.getDynamicObjectCollection("entry").clear();
        tool.getDynamicObjectCollection("subentry").clear();
        store(tool);
        return openChild("src_scoretasktool", tool.getPkValue(), null, new SrcScoreTaskToolEdit());
    }

    @Test
    void scoreTaskToolFillsNewRowsFromTheHeader() {
        FormView view = taskTool();
        IDataModel model = view.getModel();
        DynamicObject head = model.getDataEntity();

        // A new entry row takes its indexweight from the header's billindexscore of 10. A new
        // subentry row gets the header id as subparentid plus the header's project, package,
        // purchase list and org.
        model.createNewEntryRow("entry");
        model.createNewEntryRow("subentry");

        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) model.getValue("indexweight", 0)));
        DynamicObject sub = model.getEntryEntity("subentry").get(0);
        assertEquals(head.getPkValue(), sub.get("subparentid"));
        assertEquals(Arrays.asList(head.getLong("project.id"), head.getLong("package.id"),
                head.getLong("purlist.id"), head.getLong("org.id")),
                Arrays.asList(id(sub.get("subproject")), id(sub.get("subpackage")), id(sub.get("subpurlist")),
                        id(sub.get("suborg"))));
    }

    /**
     * Reads a subentry value as a long through object2Long so it compares with head.getLong on the
     * header.
     */
    private static long id(Object value) {
        return kd.scm.pds.common.util.PdsCommonUtils.object2Long(value);
    }

    @Test
    void scoreTaskToolLimitsThePickersToTheHeader() {
        FormView view = taskTool();
        DynamicObject head = view.getModel().getDataEntity();

        // The subentry package picker is limited to the header's package (1 row), while the header
        // picker offers both packages of the project.
        assertEquals(1, idsOf(view, "subpackage", "src_packagef7").size());
        assertEquals(2, idsOf(view, "package", "src_packagef7").size());
        assertTrue(idsOf(view, "subpackage", "src_packagef7").contains(head.getLong("package.id")));
    }

    /**
     * Fires the picker's before-select on row 0 and runs its list filter against the entity,
     * returning the ids that pass.
     */
    private static List<Object> idsOf(FormView view, String field, String entity) {
        ListShowParameter shown = (ListShowParameter) ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(0)
                .getFormShowParameter();
        return QueryServiceHelper.query(entity, "id", shown.getListFilterParameter().getFilter().toArray()).stream()
                .map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void scorerTaskNotifiesTheMembersAfterTheConfirm() {
        DynamicObject project = save("src_project");
        DynamicObject member = save("src_memberclarify", "project", project, "bidder", save("bos_user"));
        save("src_scorertask", "id", project.getPkValue());
        BillView view = Host.openBill("src_scorertask", project.getPkValue(), new SrcScorerTaskEdit());

        // Notify first asks for confirmation. After Yes the member is flagged isnotify and the
        // message counts one member.
        view.getControl("tbmain").fireItemClick("notify", "");
        assertEquals("将通知相关人员进行利益关系澄清，是否继续？", view.getLastMessage());
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("已通知1位成员进行利益关系澄清。", view.getLastMessage());
        assertTrue(QueryServiceHelper.queryOne("src_memberclarify", "isnotify",
                new QFilter("id", "=", member.getPkValue()).toArray()).getBoolean("isnotify"));
    }

    @Test
    void scorerTaskOpensTheScoreAnalysisOfItsProject() {
        DynamicObject project = save("src_project");
        save("src_scorertask", "id", project.getPkValue());
        BillView view = Host.openBill("src_scorertask", project.getPkValue(), new SrcScorerTaskEdit());

        view.invokeOperation("scoreanalyse");

        ListShowParameter analysis = (ListShowParameter) view.getLastShownForm();
        assertEquals("src_scoreanalyse", analysis.getBillFormId());
        assertEquals(Collections.singleton(project.getPkValue()), analysis.getCustomParam("projectids"));
    }

    @Test
    void scorerTaskDropsTheBidAssessmentOnUnsubmitAndNotifiesNoOneUnsaved() {
        DynamicObject project = save("src_project");
        // Only the row whose billid is the project id belongs to this task, so after unsubmit just
        // the row with billid 5 remains.
        save("src_bidassess_biz", "billid", project.getPkValue());
        save("src_bidassess_biz", "billid", 5L);
        save("src_scorertask", "id", project.getPkValue());
        Host.openBill("src_scorertask", project.getPkValue(), new SrcScorerTaskEdit()).invokeOperation("unsubmit");
        BillView unsaved = Host.openBill("src_scorertask", null, new SrcScorerTaskEdit());
        // With id 0 the task counts as unsaved. Notify then shows its confirmation, and after Yes
        // no further message follows, so the view holds one message.
        unsaved.getModel().getDataEntity().set("id", 0L);
        unsaved.getControl("tbmain").fireItemClick("notify", "");
        unsaved.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Arrays.asList(5L), QueryServiceHelper.query("src_bidassess_biz", "billid", null).stream()
                .map(row -> row.get("billid")).collect(Collectors.toList()));
        assertEquals(1, unsaved.getMessages().size());
    }
}
