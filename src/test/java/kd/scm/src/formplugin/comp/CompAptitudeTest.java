/*
 * Opens three aptitude child forms under a parent bill view with openChild and checks what their
 * edit plugins seed, load, validate and refuse. setUp saves a project with managetype "1" and
 * aptitudetype "2" and opens it as the parent. The detail and result tests use a src_aptitudeaudit
 * bill as the parent instead. The checks read stored records, entry rows, the last shown form and
 * the last message.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

class CompAptitudeTest {

    private DynamicObject project;
    private BillView parent;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "managetype", "1", "aptitudetype", "2");
        parent = Host.openBill("src_project", project.getPkValue());
    }

    @Test
    void configSeedsADefaultRowAndExpandsBatchRowsPerPackage() {
        DynamicObject sys004 = save("src_indexclass", "number", "SYS004", "basetype", "4");
        // Opening the config form with a null primary key is what triggers the default row, which
        // points at the SYS004 index class saved just above.
        BillView view = openChild("src_aptitudeconfig", null, parent, new SrcAptitudeConfigEdit());

        // The record is reloaded from storage to show the default row was saved when the form
        // opened, not just placed in the model. BigDecimal is compared with compareTo so a weight
        // of 100 at a different scale still matches.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "src_aptitudeconfig");
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(sys004.getPkValue(), rows.get(0).getDynamicObject("indextype").getPkValue());
        assertEquals("A", rows.get(0).getString("entrystatus"));
        assertEquals(0, new BigDecimal(100).compareTo(rows.get(0).getBigDecimal("weight")));

        DynamicObject p1 = save("src_package", "name", "P1");
        DynamicObject p2 = save("src_package", "name", "P2");
        // The batch result has one config row (SYS004, weight 60) carrying two packages in its
        // "package" sub-entry. When picked, it expands to one row per package appended after the
        // default row, giving 1 + 2 = 3 rows.
        DynamicObject batch = build("src_assesscfg_batch");
        DynamicObject config = row(batch, "entryentity", "indextype", sys004, "weight", new BigDecimal(60));
        row(config, "package", "fbasedataid", p1);
        row(config, "package", "fbasedataid", p2);
        view.invokeOperation("batch");
        assertEquals("src_assesscfg_batch", view.getLastShownForm().getFormId());
        // The batch form receives the parent project's primary key as its "project" custom
        // parameter.
        assertEquals(project.getPkValue(), view.getLastShownForm().getCustomParam("project"));
        pick(view, batch.getDynamicObjectCollection("entryentity"));

        rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals(p1.getPkValue(), rows.get(1).getDynamicObject("package").getPkValue());
        assertEquals(p2.getPkValue(), rows.get(2).getDynamicObject("package").getPkValue());
        assertEquals(sys004.getPkValue(), rows.get(2).getDynamicObject("indextype").getPkValue());

        view.getModel().deleteEntryRows("entryentity", new int[] {0, 1});
        // The delete is refused with a message that only entries not yet issued may be deleted, so
        // all three rows remain.
        assertEquals("只有未下达的分录才能被删除。", view.getLastMessage());
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        view.invokeOperation("openscheme");
        // openscheme is refused with a message asking to save the project before maintaining its
        // bid evaluation scheme.
        assertEquals("该项目未保存，请先保存后，再维护项目评标方案。", view.getLastMessage());
    }

    @Test
    void detailListsTheScoringTasksOfTheParentsBaseType() {
        DynamicObject audit = save("src_aptitudeaudit", "billstatus", "B");
        DynamicObject type4 = save("src_indexclass", "basetype", "4");
        DynamicObject type7 = save("src_indexclass", "basetype", "7");
        DynamicObject t1 = save("src_scoretask", "indextype", type4, "bizstatus", "A");
        DynamicObject t2 = save("src_scoretask", "indextype", type4, "bizstatus", "B");
        DynamicObject t3 = save("src_scoretask", "indextype", type7, "bizstatus", "A");
        DynamicObject done = save("src_scoretask", "indextype", type4, "bizstatus", "E");
        for (DynamicObject task : new DynamicObject[] {t1, t2, t3, done}) {
            // Links every task to the audit bill through a src_scoretask_scorerf7 row, so the
            // exclusions below come from the tasks' own fields and not from missing links.
            save("src_scoretask_scorerf7", "project", audit, "billid", task);
        }
        BillView auditView = Host.openBill("src_aptitudeaudit", audit.getPkValue());

        BillView view = openChild("src_aptitudedetail", null, auditView, new SrcAptitudeDetailEdit());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Only t1 and t2 are listed: t3's index class has base type 7 rather than 4, and the
        // excluded task has status "E".
        assertEquals(ids(t1, t2), ids(rows.get(0).getDynamicObject("billid"), rows.get(1).getDynamicObject("billid")));
        assertEquals(2, rows.size());
        // Filling the rows on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        view.invokeOperation("logquery");
        kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) view.getLastShownForm();
        assertEquals("src_scorereturn", list.getBillFormId());
        // The log query opens a src_scorereturn list whose filter mentions the audit bill's
        // primary key.
        assertTrue(list.getListFilterParameter().getFilter().toString().contains(String.valueOf(audit.getPkValue())));
    }

    @Test
    void resultValidatesScoresAndRefusesAnOfflineSubmitWithoutScoringSheet() {
        DynamicObject audit = save("src_aptitudeaudit", "aptitudetype", "2");
        DynamicObject result = build("src_aptituderesult", "pentitykey", "src_aptitudeaudit");
        row(result, "entryentity", "inputscore", new BigDecimal(80));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {result});
        BillView auditView = Host.openBill("src_aptitudeaudit", audit.getPkValue());

        BillView view = openChild("src_aptituderesult", result.getPkValue(), auditView, new SrcAptitudeResultEdit());

        assertTrue(view.<kd.bos.form.field.TextEdit>getControl("inputscore").isMustInput());
        // 900 is outside the allowed 0-100 range, so the value stays at the stored 80 and the
        // message names that range.
        view.getModel().setValue("inputscore", new BigDecimal(900), 0);
        assertEquals(0, new BigDecimal(80).compareTo((BigDecimal) view.getModel().getValue("inputscore", 0)));
        assertTrue(view.getLastMessage().contains("0到100"));
        // The audit's aptitudetype "2" is the offline case here, and with no scoring attachment
        // uploaded the submit fails with a message asking for one.
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("线下评分请先上传评分附件。", view.getLastMessage());
    }
}
