/*
 * Tests scoring by supplier. The assistant opens src_scorebysupplier as a child form, and
 * SrcScoreBySupPlugin lays one row per item across per-supplier cells whose field keys come from
 * SrcScoreBySupUtil. Edits and submits in that form are written back into the assistant's own
 * score rows, which scoreRow looks up. setUp builds a project whose flow config scores by
 * supplier, with one task each for suppliers A and B. Each task has items 1 and 2, worth 10 and
 * 20, and only A on item 1 has a stored value and note.
 */
package kd.scm.src.formplugin;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.src.common.util.SrcScoreBySupUtil;
import kd.scm.src.formplugin.edit.SrcScoreBySupPlugin;

class ScoreBySupTest {

    private DynamicObject project;
    private DynamicObject supA;
    private DynamicObject supB;
    private DynamicObject item1;
    private DynamicObject item2;

    /** Project P, whose flow scores by supplier; the user scores suppliers A and B on two items. */
    @BeforeEach
    void setUp() {
        reset();
        // The project's srctype points at a flow config with isScoreBySupplier set, which is what
        // turns on the by-supplier form.
        project = save("src_project", "bidname", "P", "srctype", save("pds_flowconfig", "isScoreBySupplier", true));
        supA = save("bd_supplier", "name", "A");
        supB = save("bd_supplier", "name", "B");
        item1 = save("src_index", "scoremethod", "1", "score", 10);
        item2 = save("src_index", "scoremethod", "1", "score", 20);
        for (DynamicObject supplier : new DynamicObject[] {supA, supB}) {
            DynamicObject task = save("src_scoretask", "project", project, "supplier", supplier, "bizstatus", "A",
                    "indextype", save("src_indextype", "basetype", "1"));
            for (DynamicObject item : new DynamicObject[] {item1, item2}) {
                // Only supplier A on item1 gets a stored value "60" and note "ok". Every other
                // pair stores empty strings, which the cell checks below compare against.
                save("src_scoretask_scorerf7", "billid", task, "project", project, "supplier", supplier,
                        "scorer", USER, "index", item, "value", supplier == supA && item == item1 ? "60" : "",
                        "note", supplier == supA && item == item1 ? "ok" : "");
            }
        }
    }

    private FormView assistant() {
        return assistant(project);
    }

    private static FormView assistant(DynamicObject project) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_scoreassist");
        parameter.setCustomParam("project", project.getPkValue());
        return Host.open(parameter, null, new SrcScoreAssist());
    }

    private static FormView bySupplier(FormView assistant) {
        // Reopens whatever the assistant showed last, with the assistant as parent. Opening the
        // assistant already shows the by-supplier form, so this works even without running
        // scorebysup first.
        return Host.open(assistant.getLastShownForm(), assistant, new SrcScoreBySupPlugin());
    }

    /** The assistant's score row of the supplier on the item. */
    private static DynamicObject scoreRow(FormView assistant, DynamicObject supplier, DynamicObject item) {
        // The map key joins "0_", the item pk and the supplier pk, so item pk 5 and supplier pk 3
        // give "0_5_3".
        return SrcScoreBySupUtil.getParentEntryMap(assistant).get("0_" + item.getPkValue() + "_" + supplier.getPkValue());
    }

    private static String key(DynamicObject supplier) {
        return String.valueOf(supplier.getPkValue());
    }

    @Test
    void theAssistantOpensScoringBySupplierWithItsProjectSuppliersAndScoreType() {
        FormView assistant = assistant();
        // Opening the assistant already shows one form. scorebysup shows a second, whose
        // parameters carry the project, score type "2" and the suppliers.
        assertEquals(1, assistant.getShownForms().size());
        assistant.invokeOperation("scorebysup");

        FormShowParameter shown = assistant.getLastShownForm();
        assertEquals(2, assistant.getShownForms().size());
        assertEquals("src_scorebysupplier", shown.getFormId());
        assertEquals(project.getPkValue(), shown.getCustomParam("projectid"));
        assertEquals("2", shown.getCustomParam("scoretype"));
        Map<String, String> suppliers = new LinkedHashMap<>();
        suppliers.put(key(supA), "A");
        suppliers.put(key(supB), "B");
        // The suppliers arrive twice: as a pk-string-to-name map in insertion order, and as a list
        // of the same keys.
        assertEquals(suppliers, shown.getCustomParam("supplier"));
        assertEquals(Arrays.asList(key(supA), key(supB)), shown.getCustomParam("supplierList"));
    }

    @Test
    void theFormHasOneRowPerItemOfItsScoreTypeAndATickPassesAFitItem() {
        // A fitted item is added to supplier A's task, reusing the task id read from a throwaway
        // assistant.
        DynamicObject fit = save("src_index", "isfitted", true, "scoremethod", "1");
        save("src_scoretask_scorerf7", "billid", scoreRow(assistant(), supA, item1).get("billid"), "project", project,
                "supplier", supA, "scorer", USER, "index", fit);
        FormView assistant = assistant();
        // With the default current row the form shows only items 1 and 2. Moving the assistant's
        // current row onto the fit row and reopening narrows the form to the single fit item.
        assertEquals(2, bySupplier(assistant).getModel().getEntryRowCount("score_entry"));
        assistant.getModel().setEntryCurrentRowIndex("score_entry",
                assistant.getModel().getEntryEntity("score_entry").indexOf(scoreRow(assistant, supA, fit)));
        assistant.invokeOperation("scorebysup");

        FormView form = bySupplier(assistant);
        assertEquals(1, form.getModel().getEntryRowCount("score_entry"));
        assertEquals(fit.getPkValue(), form.getModel().getEntryRowEntity("score_entry", 0).get("indexid"));
        // Ticking A's check box writes the pass texts and "100" into A's cells and marks the
        // assistant's matching row scored.
        form.getModel().setValue(SrcScoreBySupUtil.getCheckBoxKey(key(supA)), true, 0);
        assertEquals("合格", form.getModel().getValue(SrcScoreBySupUtil.getTextNoteKey(key(supA)), 0));
        assertEquals("100", form.getModel().getValue(SrcScoreBySupUtil.getTextKey(key(supA)), 0));
        assertTrue(scoreRow(assistant, supA, fit).getBoolean("scorerscored"));
    }

    @Test
    void eachSuppliersCellsShowItsStoredScoreRow() {
        FormView form = bySupplier(assistant());

        assertEquals(2, form.getModel().getEntryRowCount("score_entry"));
        // Row 0 is item1, where A shows 60 and ok and B is empty. Row 1 is item2, where A is
        // empty.
        assertEquals("60", form.getModel().getValue(SrcScoreBySupUtil.getTextKey(key(supA)), 0));
        assertEquals("ok", form.getModel().getValue(SrcScoreBySupUtil.getTextNoteKey(key(supA)), 0));
        assertEquals("", form.getModel().getValue(SrcScoreBySupUtil.getTextKey(key(supB)), 0));
        assertEquals("", form.getModel().getValue(SrcScoreBySupUtil.getTextKey(key(supA)), 1));
    }

    @Test
    void anOutOfRangeValueIsRefusedWithTheAssistantsMessageAndAValidOneScored() {
        FormView assistant = assistant();
        FormView form = bySupplier(assistant);
        String cell = SrcScoreBySupUtil.getTextKey(key(supB));

        // The assistant rows run A-item1, A-item2, B-item1, so the refusal for B on item1 names
        // row 3. The cell is reset to "" and the row stays unscored.
        form.getModel().setValue(cell, "150", 0);
        assertEquals("第3行录入值应在0至100之间。", assistant.getLastMessage());
        assertEquals("", form.getModel().getValue(cell, 0));
        assertFalse(scoreRow(assistant, supB, item1).getBoolean("scorerscored"));
        // "80" is accepted and converted into a score: 80 percent of item1's 10 is 8.
        form.getModel().setValue(cell, "80", 0);
        DynamicObject row = scoreRow(assistant, supB, item1);
        assertEquals("80", row.getString("value"));
        assertTrue(row.getBoolean("scorerscored"));
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("score")));
    }

    @Test
    void submitWritesTheCellsBackAndSubmitsAsTheAssistantDoesUnlessOneIsRefused() {
        FormView assistant = assistant();
        FormView form = bySupplier(assistant);
        // Init mode bypasses the per-cell checks, so both suppliers hold 90 on item1 and an
        // out-of-range 500 on item2 when submit runs.
        form.getModel().beginInit();
        for (DynamicObject supplier : new DynamicObject[] {supA, supB}) {
            form.getModel().setValue(SrcScoreBySupUtil.getTextKey(key(supplier)), "90", 0);
            form.getModel().setValue(SrcScoreBySupUtil.getTextKey(key(supplier)), "500", 1);
        }
        form.getModel().endInit();

        // Submit refuses the 500 cells with the assistant's range message and leaves the task in
        // status A.
        form.invokeOperation("submit");
        assertTrue(assistant.getLastMessage().contains("录入值应在0至100之间。"), assistant.getLastMessage());
        Object taskId = scoreRow(assistant, supA, item1).get("billid");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(taskId, "src_scoretask").getString("bizstatus"));
        // With item2 set to 50 for both suppliers, submit stores B's detail as value "50", scored,
        // score 10 (50 percent of item2's 20), and moves the task to C.
        form.getModel().setValue(SrcScoreBySupUtil.getTextKey(key(supA)), "50", 1);
        form.getModel().setValue(SrcScoreBySupUtil.getTextKey(key(supB)), "50", 1);
        form.invokeOperation("submit");
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(scoreRow(assistant, supB, item2).get("detailid"),
                "src_scoretask_scorerf7");
        assertEquals("50", detail.getString("value"));
        assertTrue(detail.getBoolean("scorerscored"));
        assertEquals(0, new BigDecimal("10").compareTo(detail.getBigDecimal("score")));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(taskId, "src_scoretask").getString("bizstatus"));
    }

    @Test
    void anInvalidEntryInTheAssistantIsClearedNotScoredAfterAPassWroteANumber() {
        // A fitted item with scoremethod "2" and score 8 on a second project, where USER has two
        // rows on the same item.
        DynamicObject fit = save("src_index", "isfitted", true, "scoremethod", "2", "score", new BigDecimal("8"));
        DynamicObject other = save("src_project", "bidname", "Q");
        DynamicObject task = save("src_scoretask", "project", other, "bizstatus", "A",
                "indextype", save("src_indextype", "basetype", "1"));
        for (int i = 0; i < 2; i++) {
            save("src_scoretask_scorerf7", "billid", task, "project", other, "scorer", USER, "index", fit);
        }
        FormView assistant = assistant(other);

        // Ticking fit on row 0 writes the item's score at scale 2, 8.00. Then "abc" typed into row
        // 1 is cleared to "" and the row is not marked scored.
        assistant.getModel().setValue("isfitted", true, 0);
        assertEquals(new BigDecimal("8.00"), assistant.getModel().getValue("value", 0));
        assistant.getModel().setValue("value", "abc", 1);
        DynamicObject row = assistant.getModel().getEntryRowEntity("score_entry", 1);
        assertEquals("", row.getString("value"));
        assertFalse(row.getBoolean("scorerscored"));
    }
}
