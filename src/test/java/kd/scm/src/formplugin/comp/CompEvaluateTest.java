/*
 * Tests the evaluation plugins opened under a project with score type "2". The configuration form
 * seeds its first index row from the index class and the matching scheme, refuses to delete rows,
 * and saves only rows with an index. The detail form lists the scorer records of tasks whose index
 * class has base type "8", and returning the selection updates the chosen record. The result form
 * derives a row's grade from the band of its task's grade scheme that contains the entered score.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CompEvaluateTest {

    private DynamicObject project;
    private BillView parent;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "scoretype", "2");
        parent = Host.openBill("src_project", project.getPkValue());
    }

    @Test
    void configSeedsTheFirstIndexRowWithItsSchemeAndDropsRowsWithoutIndex() {
        // The seeded row's index type must be this class, found by number SYS008 with base type
        // "8".
        DynamicObject sys008 = save("src_indexclass", "number", "SYS008", "basetype", "8");
        // This filter record links the configuration form to src_scheme. Of the two schemes saved
        // next, only the one with score type "2", matching the project, should be picked.
        save("pds_extfilter", "number", "src_evaluateconfig", "bizobject", "src_scheme");
        save("src_scheme", "scoretype", "1");
        DynamicObject scheme = save("src_scheme", "scoretype", "2");

        BillView view = openChild("src_evaluateconfig", null, parent, new SrcEvaluateConfigEdit());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("A", rows.get(0).getString("entrystatus"));
        assertEquals(sys008.getPkValue(), rows.get(0).getDynamicObject("indextype").getPkValue());
        assertEquals(scheme.getPkValue(), rows.get(0).getDynamicObject("scheme").getPkValue());
        // compareTo is used so a weight of 100 passes whatever its scale, e.g. 100.00.
        assertEquals(0, new BigDecimal(100).compareTo(rows.get(0).getBigDecimal("weight")));

        view.getModel().createNewEntryRow("entryentity");
        view.getModel().deleteEntryRow("entryentity", 1);
        // The new row is refused deletion with this message. It has no index, so saving drops it
        // and only the seeded row is stored.
        assertEquals("只有未下达的分录才能被删除。", view.getLastMessage());
        view.invokeOperation("save");
        assertEquals(1, BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "src_evaluateconfig").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void detailListsTheEvaluationTasksAndReturnsTheSelectedScore() {
        DynamicObject type8 = save("src_indexclass", "basetype", "8");
        DynamicObject type4 = save("src_indexclass", "basetype", "4");
        DynamicObject t1 = save("src_evaluatetask", "indextype", type8, "bizstatus", "C");
        // t1 and t2 use the base-type "8" class and t3 the "4" class, so only the scorer records
        // of t1 and t2 become rows.
        DynamicObject t2 = save("src_evaluatetask", "indextype", type8, "bizstatus", "A");
        DynamicObject t3 = save("src_evaluatetask", "indextype", type4, "bizstatus", "A");
        DynamicObject d1 = save("src_evaluatetask_scorerf7", "project", project, "billid", t1, "scorerscored", true);
        save("src_evaluatetask_scorerf7", "project", project, "billid", t2, "scorerscored", false);
        save("src_evaluatetask_scorerf7", "project", project, "billid", t3, "scorerscored", true);

        BillView view = openChild("src_evaluatedetail", null, parent, new SrcEvaluateDetailEdit());

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Filling the rows on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        // Returning with row 0 selected acts on d1, whose scored flag goes from true to false in
        // storage.
        view.invokeOperation("return");
        assertFalse(BusinessDataServiceHelper.loadSingle(d1.getPkValue(), "src_evaluatetask_scorerf7")
                .getBoolean("scorerscored"));
    }

    @Test
    void resultGradesEnteredScoresFromTheTasksGradeScheme() {
        DynamicObject grade = save("src_grade", "name", "G");
        DynamicObject gradeScheme = build("src_gradescheme");
        // The only band covers scores 80 to 100 and maps them to grade G.
        row(gradeScheme, "entryentity", "grade", grade, "scorefrom", new BigDecimal(80), "scoreto", new BigDecimal(100));
        SaveServiceHelper.save(new DynamicObject[] {gradeScheme});
        DynamicObject task = save("src_evaluatetask", "gradescheme", gradeScheme);
        DynamicObject result = build("src_evaluateresult");
        row(result, "entryentity", "scoretask", task, "inputscore", BigDecimal.ZERO, "grade", null);
        SaveServiceHelper.save(new DynamicObject[] {result});

        BillView view = openChild("src_evaluateresult", result.getPkValue(), parent, new SrcEvaluateResultEdit());

        assertTrue(view.<kd.bos.form.field.TextEdit>getControl("inputscore").isMustInput());
        // 85 lies in the 80–100 band, so the row's grade becomes G; 50 lies in no band and clears
        // the grade to null.
        view.getModel().setValue("inputscore", new BigDecimal(85), 0);
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(grade.getPkValue(), row.getDynamicObject("grade").getPkValue());
        view.getModel().setValue("inputscore", new BigDecimal(50), 0);
        assertNull(row.getDynamicObject("grade"));
    }
}
