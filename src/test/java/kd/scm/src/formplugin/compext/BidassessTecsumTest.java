/*
 * Exercises the score-summary handlers against fixture storage. The handlers load the summary
 * rows, copy entered scores back onto stored rows, decide whether a bill is scored offline, and
 * write scores onto tasks and scorers. Each test starts from reset() and a project with three
 * score tasks of base types "1", "2" and "4". Each task has a stored src_bidassess_tec row under
 * the project's id, and only the first row carries an input score. Most handlers come from the
 * fixture's handler lookup and are called directly. The save-op test instead goes through the
 * bill's save and submit operations.
 */
package kd.scm.src.formplugin.compext;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/** The offline score summary: loading the score rows, writing entered scores back, and scoring the tasks. */
class BidassessTecsumTest {

    /**
     * The project's primary key is reused as the id of the assessment and summary bills, and as
     * the billid of every src_bidassess_tec row.
     */
    private DynamicObject project;
    /**
     * The base type "1" task: the only one whose row the loader is expected to list, and the one
     * summary() puts on its row.
     */
    private DynamicObject tecTask;
    /**
     * The stored row of tecTask; it starts at inputscore 1, so a later 80 shows the handler wrote
     * it.
     */
    private DynamicObject tecRow;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "opentype", "2");
        tecTask = save("src_scoretask", "project", project, "basetype", "1");
        DynamicObject bizTask = save("src_scoretask", "project", project, "basetype", "2");
        DynamicObject aptTask = save("src_scoretask", "project", project, "basetype", "4");
        tecRow = save("src_bidassess_tec", "billid", project.getPkValue(), "scoretask", tecTask, "inputscore", BigDecimal.ONE);
        save("src_bidassess_tec", "billid", project.getPkValue(), "scoretask", bizTask);
        save("src_bidassess_tec", "billid", project.getPkValue(), "scoretask", aptTask);
    }

    /**
     * Parses through toString, so an int such as 80 or a stored value becomes a BigDecimal; a null
     * value throws NullPointerException.
     */
    private static BigDecimal decimal(Object value) {
        return new BigDecimal(value.toString());
    }

    @Test
    void loadEntryDataTakesTheTechnicalRowsUnderASeparatelyOpenedAssessment() {
        // The assessment is stored under the project's id and opened as the parent. The summary
        // child opens with no primary key, and projectf7 is set before the loader runs.
        DynamicObject assess = save("src_bidassess", "id", project.getPkValue(), "projectf7", project);
        FormView parent = Host.openBill("src_bidassess", assess.getPkValue());
        FormView view = openChild("src_bidassess_tecsum", null, parent);
        view.getModel().setValue("projectf7", project.getPkValue());
        SrcBidassessTecsumLoadEntryData loader = handler("SrcBidassessTecsumLoadEntryData");

        loader.loadEntryData(view, new EventObject(view));

        // Of the three rows saved under the project, only the base type "1" task's row is
        // expected, as a one-element list.
        assertEquals(Arrays.asList(tecTask.getPkValue()), view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getDynamicObject("scoretask").getPkValue()).collect(Collectors.toList()));
    }

    /** A summary bill of the project (stored under the project's id) with one entered score. */
    private DynamicObject summary(String scoretype) {
        // Built, not saved: the save-op test stores it itself, while saveEntryData receives it
        // unsaved.
        DynamicObject bill = build("src_bidassess_tecsum", "id", project.getPkValue(), "projectf7", project,
                "pentitykey", "src_bidassess", "scoretype", scoretype);
        // One row for tecTask; the tests later expect 80 and the text "ok/1/fine" to reach the
        // stored row.
        row(bill, "entryentity", "scoretask", tecTask, "inputscore", new BigDecimal(80), "note", "ok",
                "isaptitude", "1", "aptitudenote", "fine");
        return bill;
    }

    @Test
    void offlineSaveOpWritesScoresBackOnSaveAndScoresTheTasksOnSubmit() {
        DynamicObject bill = summary("2");
        // Saved first so the bill can be opened by its primary key, which is the project's id.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bill});
        BillView view = Host.openBill("src_bidassess_tecsum", bill.getPkValue());

        // Save alone must copy 80 onto the stored row and leave the task's bizstatus empty; only
        // submit scores the task.
        view.invokeOperation("save");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(tecRow.getPkValue(), "src_bidassess_tec");
        // compareTo is used instead of equals, so a stored scale such as 80.00 still matches 80.
        assertEquals(0, decimal(80).compareTo(stored.getBigDecimal("inputscore")));
        assertEquals("", BusinessDataServiceHelper.loadSingle(tecTask.getPkValue(), "src_scoretask").getString("bizstatus"));

        view.invokeOperation("submit");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(tecTask.getPkValue(), "src_scoretask");
        // After submit the task is expected at status "C", with sumscore 80 from the single
        // entered row and isvalid true.
        assertEquals("C", task.getString("bizstatus"));
        assertEquals(0, decimal(80).compareTo(task.getBigDecimal("sumscore")));
        assertTrue(task.getBoolean("isvalid"));
    }

    @Test
    void saveEntryDataCopiesTheEnteredValuesOntoTheMatchingRowOnly() {
        SrcBidassessTecsumSaveEntryData saver = handler("SrcBidassessTecsumSaveEntryData");

        // The bill is unsaved and has score type "1", yet the copy is still expected, so this call
        // does not depend on the score type.
        saver.saveEntryData(summary("1"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(tecRow.getPkValue(), "src_bidassess_tec");
        assertEquals("ok/1/fine", stored.getString("note") + "/" + stored.getString("isaptitude") + "/"
                + stored.getString("aptitudenote"));
        // Exactly one stored row carries note "ok". The rows of the other two tasks stay
        // untouched; only the row whose score task matches the summary row changes.
        assertEquals(1, BusinessDataServiceHelper.load("src_bidassess_tec", "note",
                new kd.bos.orm.query.QFilter("note", "=", "ok").toArray()).length);
    }

    @Test
    void offlineValidatorReadsTheScoreTypeOfTheListedParents() {
        SrcBidassessTecsumOfflineValidator validator = handler("SrcBidassessTecsumOfflineValidator");

        // Aptitude results are judged by aptitudetype and summaries by scoretype. The last case
        // shows that score type "2" yields false when the parent entity is src_other.
        assertTrue(validator.isOfflineScore(build("src_aptituderesult", "pentitykey", "src_aptitudeaudit2", "aptitudetype", "2")));
        assertFalse(validator.isOfflineScore(build("src_aptituderesult", "pentitykey", "src_aptitudeaudit", "aptitudetype", "1")));
        assertTrue(validator.isOfflineScore(build("src_bidassess_tecsum", "pentitykey", "src_decision", "scoretype", "2")));
        assertFalse(validator.isOfflineScore(build("src_bidassess_tecsum", "pentitykey", "src_other", "scoretype", "2")));
    }

    @Test
    void setDetailValueScoresTheAptitudeTasksAndMarksThePackagesAssessed() {
        // Only the task whose index type has base type "4" is expected to be scored; otherTask,
        // with base type "1", must stay untouched.
        DynamicObject indexType = save("src_indextype", "basetype", "4");
        DynamicObject task = save("src_scoretask", "project", project, "indextype", indexType, "bizstatus", "A");
        DynamicObject otherTask = save("src_scoretask", "project", project, "indextype", save("src_indextype", "basetype", "1"));
        // A scorer of the task with index score 50 and an entry weight of 20.
        DynamicObject scorer = save("src_scoretask_scorerf7", "project", project, "billid", task,
                "indexscore", new BigDecimal(50), "entryid", save("src_scorerentry", "weight", new BigDecimal(20)));
        DynamicObject pack = save("src_bidopenpackage", "billid", project.getPkValue());
        DynamicObject bill = build("src_aptituderesult", "id", project.getPkValue(), "pentitykey", "src_aptitudeaudit",
                "aptitudetype", "2");
        row(bill, "entryentity", "scoretask", task, "inputscore", new BigDecimal(90), "isaptitude", "0");
        SrcBidassessTecsumSetDetailValue setter = handler("SrcBidassessTecsumSetDetailValue");

        setter.setScorerDetailValue(bill);

        DynamicObject scored = BusinessDataServiceHelper.loadSingle(scorer.getPkValue(), "src_scoretask_scorerf7");
        // 90 is the entered score, and 45 equals 90 × 50 / 100 with the scorer's index score. A
        // weight of 20 would give 18, so the weight does not enter these figures.
        assertEquals("90/45/45/true", scored.getBigDecimal("value").stripTrailingZeros().toPlainString() + "/"
                + scored.getBigDecimal("score").stripTrailingZeros().toPlainString() + "/"
                + scored.getBigDecimal("scorerscore").stripTrailingZeros().toPlainString() + "/"
                + scored.getBoolean("scorerscored"));
        DynamicObject taskAfter = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "src_scoretask");
        assertEquals("C", taskAfter.getString("bizstatus"));
        // isaptitude "0" on the row is expected to leave isvalid false, while bizstatus still
        // becomes "C".
        assertFalse(taskAfter.getBoolean("isvalid"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(otherTask.getPkValue(), "src_scoretask").getString("bizstatus"));
        // The opening package saved under the project's id is flagged isaptassess.
        assertTrue(BusinessDataServiceHelper.loadSingle(pack.getPkValue(), "src_bidopenpackage").getBoolean("isaptassess"));
    }

    @Test
    void setDetailValueScoresEvaluateTasksOfTheBillsProjectWithTheirGrade() {
        DynamicObject task = save("src_evaluatetask", "project", project, "bizstatus", "A");
        DynamicObject scorer = save("src_evaluatetask_scorerf7", "project", project, "billid", task);
        DynamicObject grade = save("src_evaluategrade", "number", "A");
        // This bill has no id and reaches the project only through projectf7, unlike the aptitude
        // result above, which reuses the project's id.
        DynamicObject bill = build("src_evaluateresult", "projectf7", project, "pentitykey", "src_expertevaluate",
                "scoretype", "2");
        row(bill, "entryentity", "scoretask", task, "inputscore", new BigDecimal(70), "isaptitude", "1", "grade", grade);
        SrcBidassessTecsumSetDetailValue setter = handler("SrcBidassessTecsumSetDetailValue");

        setter.setScorerDetailValue(bill);

        DynamicObject taskAfter = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "src_evaluatetask");
        // The grade is stored as the grade record's id, so it is read back with getLong.
        assertEquals("C/" + grade.getPkValue(), taskAfter.getString("bizstatus") + "/" + taskAfter.getLong("grade"));
        assertTrue(taskAfter.getBoolean("isvalid"));
        // The scorer's score must equal the entered score of 70.
        assertEquals(0, decimal(70).compareTo(BusinessDataServiceHelper.loadSingle(scorer.getPkValue(),
                "src_evaluatetask_scorerf7").getBigDecimal("score")));
    }

    @Test
    void setDetailValueLeavesOnlineScoresAlone() {
        // With aptitudetype "1" nothing is written: the task's bizstatus stays empty, even though
        // its index type has base type "4" as in the scored case.
        DynamicObject bill = build("src_aptituderesult", "id", project.getPkValue(), "pentitykey", "src_aptitudeaudit",
                "aptitudetype", "1");
        DynamicObject task = save("src_scoretask", "project", project, "indextype", save("src_indextype", "basetype", "4"));
        row(bill, "entryentity", "scoretask", task, "inputscore", new BigDecimal(90));
        SrcBidassessTecsumSetDetailValue setter = handler("SrcBidassessTecsumSetDetailValue");

        setter.setScorerDetailValue(bill);

        assertEquals("", BusinessDataServiceHelper.loadSingle(task.getPkValue(), "src_scoretask").getString("bizstatus"));
    }
}
