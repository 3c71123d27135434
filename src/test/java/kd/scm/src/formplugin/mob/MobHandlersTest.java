/*
 * Runs the mobile data handlers by name against bill views opened through Host and checks what
 * each handler puts on the view. The run helper builds a PdsMobDataContext from the view and its
 * data entity, then calls initContext, getData and setData on that one context and returns it, so
 * tests can inspect its entry name and rows. The records feeding the handlers are saved under P1
 * with Fixture.save or uploaded as attachments through AttachmentServiceHelper. Assertions read
 * the attachment panel's data and visibility, entry columns of the view's model and the context's
 * rows.
 */
package kd.scm.src.formplugin.mob;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;

/** The mobile data handlers, run by name in their three steps on a mobile view of a bill. */
class MobHandlersTest {

    /**
     * Project P1, whose view most tests open; it is saved again before each test.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P1");
    }

    /** Runs the handler registered under the name on a mobile view of the bill; gives the context. */
    private static PdsMobDataContext run(String name, FormView view) {
        IPdsMobDataHandler handler = handler(name);
        PdsMobDataContext context = new PdsMobDataContext(view, view.getModel().getDataEntity());
        // All three steps share the one context that run returns, so tests can check its entry and
        // rows after setData.
        handler.initContext(context);
        handler.getData(context);
        handler.setData(context);
        return context;
    }

    private FormView mobile(String entity, DynamicObject bill) {
        return Host.openBill(entity, bill.getPkValue());
    }

    /**
     * Collects one field from every row of the entry, in row order, so a whole column can be
     * compared at once.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * Uploads one file to the project's attachmentpanel under the given form id, using the url as
     * both uid and url.
     */
    private void attach(String formId, String url) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", url);
        file.put("url", url);
        AttachmentServiceHelper.upload(formId, project.getPkValue(), "attachmentpanel",
                Collections.singletonList(file));
    }

    @Test
    void attachHandlerShowsTheBillsAttachmentsWithEncryptedUrls() {
        attach("src_project_attach", "http://fs/download.do?path=a.pdf");
        attach("src_project_attach", "http://fs/tempfile/download.do?configKey=x");
        FormView view = mobile("src_project", project);

        run("SrcMobAttachHandler", view);

        List<Map<String, Object>> shown = view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData();
        // The download.do file comes back with a kdedcba parameter appended and a previewurl that
        // swaps download.do for preview.do; the tempfile url comes back with empty url and
        // previewurl.
        assertEquals(2, shown.size());
        String url = (String) shown.get(0).get("url");
        assertTrue(url.startsWith("http://fs/download.do?path=a.pdf&kdedcba="));
        assertEquals(url.replace("download.do", "preview.do"), shown.get(0).get("previewurl"));
        assertEquals("", shown.get(1).get("url"));
        assertEquals("", shown.get(1).get("previewurl"));
    }

    @Test
    void attachHandlerPrefersTheMobileAttachmentFormAndHidesAnEmptyPanel() {
        // With no attachments, the panel is hidden.
        FormView empty = mobile("src_project", project);
        run("SrcMobAttachHandler", empty);
        assertFalse(empty.isVisible("attachmentpanel"));

        attach("src_project_attach", "http://fs/download.do?path=a.pdf");
        // With files under both forms, only the src_project_mov_attach file, m.pdf, is shown.
        attach("src_project_mov_attach", "http://fs/download.do?path=m.pdf");
        FormView view = mobile("src_project", project);
        run("SrcMobAttachHandler", view);
        List<Map<String, Object>> shown = view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData();
        assertEquals(1, shown.size());
        assertTrue(((String) shown.get(0).get("url")).contains("m.pdf"));
    }

    @Test
    void bidSummaryCountsEnrolmentsAndValidBidOpeningsPerShownPackage() {
        DynamicObject k1 = save("src_package", "name", "K1");
        DynamicObject k2 = save("src_package", "name", "K2");
        // Three enrolments without a package and one each for K1 and K2; one confirmed, non-tender
        // bid opening without a package; a bid-opening package row for K2 only.
        for (int i = 0; i < 3; i++) {
            save("src_enrollsupplier", "billid", project.getPkValue());
        }
        save("src_enrollsupplier", "billid", project.getPkValue(), "package", k1);
        save("src_enrollsupplier", "billid", project.getPkValue(), "package", k2);
        save("src_bidopensupplier", "billid", project.getPkValue(), "isconfirm", true, "istender", false);
        save("src_bidopenpackage", "billid", project.getPkValue(), "package", k2);
        FormView view = mobile("src_project", project);

        PdsMobDataContext context = run("SrcMobBidSummaryPlugin", view);

        // Rows are keyed by package, with "0" for records without one; there are two keys, so K1,
        // which has no src_bidopenpackage row, gets no summary row even though it has an
        // enrolment.
        assertEquals("entry_bidsummary", context.getEntryEntity());
        Map<String, DynamicObject> byPackage = new HashMap<>();
        for (DynamicObject row : context.getRows()) {
            byPackage.put(row.getString("package"), row);
        }
        assertEquals(2, byPackage.size());
        // Package "0" counts the 3 unpackaged enrolments, plus 1 confirmation and 0 tenders from
        // the bid opening saved with isconfirm true and istender false.
        assertEquals(3, byPackage.get("0").getInt("isenroll"));
        assertEquals(1, byPackage.get("0").getInt("isconfirm"));
        assertEquals(0, byPackage.get("0").getInt("istender"));
        assertEquals(1, byPackage.get(String.valueOf(k2.getPkValue())).getInt("isenroll"));
        // setData wrote the same two rows to entry_bidsummary, with the counts in
        // isenroll_bidsummary.
        assertEquals(2, view.getModel().getEntryEntity("entry_bidsummary").size());
        assertTrue(column(view, "entry_bidsummary", "isenroll_bidsummary").contains(3));
    }

    @Test
    void decisionSumShowsTheDealSuppliersUnlessASecondSummaryExists() {
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        // Two decision suppliers of P1 give two entry_decisionsum rows.
        save("src_decisionsumsup", "project", project, "supplier", s1);
        save("src_decisionsumsup", "project", project, "supplier", s2);
        FormView view = mobile("src_project", project);

        run("SrcMobDecisionSumHandler", view);

        assertEquals(2, column(view, "entry_decisionsum", "supplier_win").size());
        // Once a src_decisionsumsup2 row exists for P1, a newly opened view gets no rows.
        save("src_decisionsumsup2", "project", project, "supplier", s1);
        view = mobile("src_project", project);
        run("SrcMobDecisionSumHandler", view);
        assertEquals(0, view.getModel().getEntryEntity("entry_decisionsum").size());
    }

    @Test
    void purlistShowsTheLinesOfTheFormsStage() {
        // ToQuote has billtype 1 and entrystatus A, Opened has billtype 4 and entrystatus C, and
        // BizItem has isbizitem 1; the project view lists only ToQuote, the decision view (whose
        // id is the project's) lists only Opened, and BizItem is on neither.
        save("src_purlistf7", "project", project, "materialnane", "ToQuote", "isbizitem", "0", "billtype", "1",
                "entrystatus", "A");
        save("src_purlistf7", "project", project, "materialnane", "Opened", "isbizitem", "0", "billtype", "4",
                "entrystatus", "C");
        save("src_purlistf7", "project", project, "materialnane", "BizItem", "isbizitem", "1", "billtype", "1",
                "entrystatus", "A");
        DynamicObject decision = save("src_decision", "id", project.getPkValue());

        FormView projectView = mobile("src_project", project);
        run("SrcMobPurlistHandler", projectView);
        FormView decisionView = mobile("src_decision", decision);
        run("SrcMobPurlistHandler", decisionView);

        assertEquals(Collections.singletonList("ToQuote"), column(projectView, "entry_purlist", "materialnane_purlist"));
        assertEquals(Collections.singletonList("Opened"), column(decisionView, "entry_purlist", "materialnane_purlist"));
    }

    @Test
    void resultShowsTheAssessmentsByRank() {
        FormView none = mobile("src_project", project);
        // With no assessments, the handler leaves the context's rows null.
        assertNull(run("SrcMobResultHandler", none).getRows());

        // Rank 2 is saved before rank 1, yet the entry lists them as 1, 2.
        save("src_bidassess_biz", "billid", project.getPkValue(), "rank", 2);
        save("src_bidassess_biz", "billid", project.getPkValue(), "rank", 1);
        FormView view = mobile("src_project", project);
        run("SrcMobResultHandler", view);

        assertEquals(java.util.Arrays.asList(1, 2), column(view, "entry_result", "rank_result"));
    }
}
