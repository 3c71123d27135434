/*
 * Tests the scoring-assistant form plugins against an in-memory host. Each test opens a form
 * through Host with a chosen plugin chain, drives model edits, operations, clicks or close
 * callbacks, and then checks the model, the last shown form and the last message. setUp gives each
 * test one project whose scoring task holds two scorer rows on one fitted index: one for USER and
 * one for scorer 7L. The one-row grid checks rely on only USER's row being loaded. The spread and
 * press helpers drive the entry-edit extension handler on a separate spread form that opens with
 * no plugins.
 */
package kd.scm.src.formplugin;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

class ScoreAssistTest {

    private DynamicObject project;
    private DynamicObject index;

    @BeforeEach
    void setUp() {
        // Comes before any save so that the row counts asserted below depend only on what this
        // setUp and the test itself store.
        reset();
        project = save("src_project", "bidname", "P");
        // A fitted index with scoremethod "1". Both the fit-tick test and the picked-rule test
        // work on the grid row that points at it.
        index = save("src_index", "isfitted", true, "scoremethod", "1", "isopinion", true);
        DynamicObject task = save("src_scoretask", "project", project, "bizstatus", "A",
                "indextype", save("src_indextype", "basetype", "1"));
        // Both scorer rows share the task and index and differ only in scorer, so the assistant
        // shows one row for USER and skips the row for 7L.
        save("src_scoretask_scorerf7", "billid", task, "project", project, "scorer", USER, "index", index);
        save("src_scoretask_scorerf7", "billid", task, "project", project, "scorer", 7L, "index", index);
    }

    /**
     * A null projectId leaves the "project" custom parameter unset, which is the case that makes
     * the assistant open the query form. A null parent opens the form at top level.
     */
    private static FormView assist(String formId, Object projectId, IFormPlugin... plugins) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (projectId != null) {
            parameter.setCustomParam("project", projectId);
        }
        return Host.open(parameter, null, plugins);
    }

    /**
     * Wraps one object's primary key as a single-row list selection, the shape a list picker hands
     * back to a close callback.
     */
    private static ListSelectedRowCollection selected(DynamicObject obj) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(obj.getPkValue()));
        return rows;
    }

    @Test
    void scoreAssistLoadsTheUsersRowsAndFillsAPassedFitItem() {
        FormView view = assist("src_scoreassist", project.getPkValue(), new SrcScoreAssist());

        assertEquals(1, view.getModel().getEntryRowCount("score_entry"));
        assertEquals(project.getPkValue(), view.getModel().getValue("projectid"));
        // Ticking the fit box on a fitted row fills in the pass texts with value "100" and marks
        // the row scored. Unticking swaps in the fail note and "0" on the same row entity.
        view.getModel().setValue("isfitted", true, 0);
        DynamicObject row = view.getModel().getEntryRowEntity("score_entry", 0);
        assertEquals("合格", row.getString("note"));
        assertEquals("100", row.getString("value"));
        assertTrue(row.getBoolean("scorerscored"));
        view.getModel().setValue("isfitted", false, 0);
        assertEquals("不合格", row.getString("note"));
        assertEquals("0", row.getString("value"));
    }

    @Test
    void scoreAssistWithoutAProjectOpensTheQueryWhoseAnswerReloadsTheGrid() {
        // With no project parameter the grid starts empty and the assistant shows src_scorequery
        // instead.
        FormView view = assist("src_scoreassist", null, new SrcScoreAssist());

        assertEquals(0, view.getModel().getEntryRowCount("score_entry"));
        assertEquals("src_scorequery", view.getLastShownForm().getFormId());
        // The context is built from the view and then given the project id. pick returns it as the
        // query's close result, which reloads the grid for that project.
        SrcScoreContext answer = SrcScoreFacade.createScoreContext(view);
        answer.setProjectId((Long) project.getPkValue());
        pick(view, answer);
        assertEquals(1, view.getModel().getEntryRowCount("score_entry"));
        assertEquals(project.getPkValue(), view.getModel().getValue("projectid"));
    }

    @Test
    void scoreAssistChecksBeforeItActs() {
        // No task exists for project 999L, so autoscore stops with a message instead of scoring.
        FormView empty = assist("src_scoreassist", 999L, new SrcScoreAssist());
        empty.invokeOperation("autoscore");
        assertEquals("您没有待评标的项目。", empty.getLastMessage());

        FormView view = assist("src_scoreassist", project.getPkValue(), new SrcScoreAssist());
        // Values written between beginInit and endInit skip the change handlers, so "abc" reaches
        // submit unchecked. Submit then fails and names row 1 in the first message detail.
        view.getModel().beginInit();
        view.getModel().setValue("value", "abc", 0);
        view.getModel().setValue("scorerscored", true, 0);
        view.getModel().endInit();
        view.invokeOperation("submit");
        assertEquals("提交失败", view.getLastMessage());
        assertTrue(view.getMessageDetails().get(0).startsWith("第1行输入的值不合法。"));
        // The project was saved with no buyer bid document, so biddoctpl only reports that.
        view.invokeOperation("biddoctpl");
        assertEquals("该寻源项目无采购方招标文件。", view.getLastMessage());
    }

    @Test
    void scoreAssistStillChecksValuesAfterAFitTickOnANonFitItem() {
        // A second, non-fitted index gives USER a second grid row. The row order is not fixed, so
        // row is taken as whichever index matches percent.
        DynamicObject percent = save("src_index", "scoremethod", "1");
        save("src_scoretask_scorerf7", "billid", save("src_scoretask", "project", project), "project", project,
                "scorer", USER, "index", percent);
        FormView view = assist("src_scoreassist", project.getPkValue(), new SrcScoreAssist());
        int row = view.getModel().getEntryRowEntity("score_entry", 0).getDynamicObject("index").getPkValue()
                .equals(percent.getPkValue()) ? 0 : 1;

        // Ticking fit on a non-fitted item does not turn off the range check. "300" is outside 0
        // to 100, so the message names row + 1 and the value is cleared to null.
        view.getModel().setValue("isfitted", true, row);
        view.getModel().setValue("value", "300", row);

        assertEquals("第" + (row + 1) + "行录入值应在0至100之间。", view.getLastMessage());
        assertNull(view.getModel().getValue("value", row));
    }

    @Test
    void getValueWritesThePickedRuleIntoTheCurrentRow() {
        // The rule hangs off the fitted index, with item score 8, min 6 and max 9.
        DynamicObject rule = save("src_schemerulef7", "index", index, "item", "good", "itemscore", 8,
                "itemminscore", 6, "itemmaxscore", 9);
        FormView view = assist("src_scoreassist", project.getPkValue(), new SrcScoreAssist(),
                new SrcScoreAssistGetValue());

        // Clicking the value cell opens a list of src_schemerulef7 through SrcScoreAssistGetValue.
        // The picked rule's item becomes the note and its item score becomes the value at scale 2
        // (8 becomes 8.00). The row also keeps max score 9 and is marked scored.
        view.getControl("value").fireClick();
        assertEquals("src_schemerulef7", ((ListShowParameter) view.getLastShownForm()).getBillFormId());
        pick(view, selected(rule));
        DynamicObject row = view.getModel().getEntryRowEntity("score_entry", 0);
        assertEquals("good", row.getString("note"));
        assertEquals(new BigDecimal("8.00"), row.get("value"));
        assertEquals(new BigDecimal("9"), new BigDecimal(row.getString("itemmaxscore")));
        assertTrue(row.getBoolean("scorerscored"));
    }

    @Test
    void hyperLinkOpensTheScorerTaskOrTheExpertEvaluationOfTheRowsProject() {
        // SrcScoreAssistHyperLink is listed before SrcScoreAssist in the plugin chain.
        FormView view = assist("src_scoreassist", project.getPkValue(), new SrcScoreAssistHyperLink(),
                new SrcScoreAssist());
        EntryGrid grid = view.getControl("score_entry");

        // A link click on the note column opens nothing. A click on project opens the scorer task
        // bill in view mode, keyed by the row's project id.
        grid.fireHyperLinkClick("note", 0);
        assertNull(view.getLastShownForm());
        grid.fireHyperLinkClick("project", 0);
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_scorertask", shown.getFormId());
        assertEquals(project.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // An evaluation task of basetype "8" for the same project and USER feeds
        // src_evaluateassist. There the project link opens src_expertevaluate instead.
        save("src_evaluatetask_scorerf7", "billid", save("src_evaluatetask", "project", project, "bizstatus", "A",
                "indextype", save("src_indextype", "basetype", "8")), "project", project, "scorer", USER);
        FormView evaluate = assist("src_evaluateassist", project.getPkValue(), new SrcScoreAssistHyperLink(),
                new SrcScoreAssist());
        ((EntryGrid) evaluate.getControl("score_entry")).fireHyperLinkClick("project", 0);
        assertEquals("src_expertevaluate", evaluate.getLastShownForm().getFormId());
    }

    /**
     * Opens src_scorespread with no plugins and no project, adds one entry row and sets its index,
     * so row 0 is always the row that press acts on.
     */
    private FormView spread(Object indexValue) {
        FormView view = assist("src_scorespread", null);
        int row = view.getModel().createNewEntryRow("score_entry");
        view.getModel().setValue("score_entry_index", indexValue, row);
        return view;
    }

    /**
     * Builds the context of a button click on row 0 of fieldKey with callback class "caller", then
     * runs the fixture's SrcScoreEntryEditHandler on it directly.
     */
    private static void press(FormView view, String fieldKey) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.addParam("buttonFieldKey", fieldKey);
        context.addParam("buttonRowIndex", 0);
        context.addParam("callbackClass", "caller");
        IExtPluginHandler handler = handler("SrcScoreEntryEditHandler");
        handler.process(context);
    }

    @Test
    void entryEditHandlerPicksARuleAndWritesItsItemAndRoundedScore() {
        // The rule is tied to the index through entryid equal to the index pk, and its score has
        // three decimals so the rounding can be checked.
        DynamicObject rule = save("src_schemerulef7", "entryid", index.getPkValue(), "item", "ok",
                "itemscore", new BigDecimal("7.125"));
        FormView view = spread(index);

        // The rule list opens with the callback action id "eg_button_" plus the field key. The
        // pending field is cached in the form "field|row", here "score_entry_value|0".
        press(view, "score_entry_value");
        assertEquals("src_schemerulef7", ((ListShowParameter) view.getLastShownForm()).getBillFormId());
        assertEquals("eg_button_score_entry_value", view.getLastShownForm().getCloseCallBack().getActionId());
        assertEquals("score_entry_value|0", view.getPageCache().get("eg.pendingButtonField"));
        ClosedCallBackEvent closed = new ClosedCallBackEvent(view, "eg_button_score_entry_value", selected(rule));
        // A matching action id returns true and writes the item to the note and the score rounded
        // to two places: 7.125 becomes 7.13. Any other action id returns false.
        assertTrue(SrcScoreEntryEditHandler.handleClosedCallBack(view, closed, "score_entry_value", 0));
        assertEquals("ok", view.getModel().getValue("score_entry_note", 0));
        assertEquals(new BigDecimal("7.13"), view.getModel().getValue("score_entry_value", 0));
        assertFalse(SrcScoreEntryEditHandler.handleClosedCallBack(view,
                new ClosedCallBackEvent(view, "other", selected(rule)), "score_entry_value", 0));
    }

    @Test
    void entryEditHandlerFallsBackToTheIndexLibraryAndElseOpensNothing() {
        // withLibrary's index points at a library with one entry, while without's index points at
        // a new library with no entries.
        DynamicObject library = save("src_indexlib");
        save("src_indexentryf7", "billid", library.getPkValue(), "item", "lib");
        FormView withLibrary = spread(save("src_index", "indexlib", library));
        FormView without = spread(save("src_index", "indexlib", save("src_indexlib")));

        // An empty field key opens nothing. With no rule for the index, the handler falls back to
        // the library's src_indexentryf7 list, and for the empty library it opens nothing.
        press(withLibrary, "");
        assertNull(withLibrary.getLastShownForm());
        press(withLibrary, "score_entry_value");
        assertEquals("src_indexentryf7", ((ListShowParameter) withLibrary.getLastShownForm()).getBillFormId());
        press(without, "score_entry_value");
        assertNull(without.getLastShownForm());
    }
}
