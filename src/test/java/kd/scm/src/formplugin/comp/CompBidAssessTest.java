/*
 * Opens the bid-assessment child forms (document list, log, business summary and archive scheme),
 * each with its edit plugin, under a parent view. It then checks the rows they load, the forms
 * they open, the fields they enable or hide, and what they pool on save. setUp saves a project
 * with managetype "1" and opens it as the default parent. Some tests open a src_compare bill as
 * the parent, or none at all.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.standin.Host;

class CompBidAssessTest {

    private DynamicObject project;
    private BillView parent;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "managetype", "1");
        parent = Host.openBill("src_project", project.getPkValue());
    }

    /**
     * Builds a record with one bidattach row referencing a saved attachment, then stores it; the
     * document-list tests use this helper for records that carry a file.
     */
    private DynamicObject attached(String entity, Object... values) {
        DynamicObject obj = build(entity, values);
        row(obj, "bidattach", "fbasedataid", save("bd_attachment", "name", "f.pdf"));
        return store(obj);
    }

    @Test
    void docListShowsTheProjectsOpenedBidDocsAndEnrollFiles() {
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject doc = attached("src_biddoctplf7", "project", project, "supplier", s1, "entrystatus", "C",
                "packfiletype", "1");
        // This document row has status "A" instead of "C" and is expected to stay out of the list.
        attached("src_biddoctplf7", "project", project, "supplier", s1, "entrystatus", "A", "packfiletype", "1");
        DynamicObject enroll = attached("src_enrollsupplier", "billid", project.getPkValue(), "supplier", s1);

        BillView view = openChild("src_bidassess_doc", null, parent, new SrcBidAssessDocEdit());

        java.util.Set<Object> sources = new java.util.HashSet<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            sources.add(row.get("srcentryid"));
        }
        assertEquals(project.getPkValue(), view.getModel().getDataEntity().getDynamicObject("projectf7").getPkValue());
        // Rows are matched by their srcentryid: the opened-status bid doc and the enroll record,
        // in any order.
        assertEquals(ids(doc, enroll), sources);
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void docListWaitsForTheBusinessOpeningUnderAParallelComparison() {
        // opentype "3" is the parallel-comparison case, and the src_compare parent shares the
        // project's primary key.
        project.set("opentype", "3");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject compare = save("src_compare", "id", project.getPkValue());
        attached("src_enrollsupplier", "billid", project.getPkValue());
        BillView compareView = Host.openBill("src_compare", compare.getPkValue());

        // Before any business opening is recorded there are no rows; once a src_bidopen_open
        // record with a bizopendate is saved under the same id, the enroll record shows up.
        assertEquals(0, openChild("src_bidassess_doc", null, compareView, new SrcBidAssessDocEdit()).getModel()
                .getEntryRowCount("entryentity"));
        DynamicObject open = build("src_bidopen_open", "id", project.getPkValue());
        row(open, "entryentity", "bizopendate", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {open});
        assertEquals(1, openChild("src_bidassess_doc", null, compareView, new SrcBidAssessDocEdit()).getModel()
                .getEntryRowCount("entryentity"));
    }

    @Test
    void logOpensTheProjectsBidOpenConfigReadOnly() {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("src_bidassesslog");
        kd.bos.mvc.form.FormView view = Host.open(parameter, null, new SrcBidAssessLogPlugin());
        // The config query reads the project from the projectf7 field, so it must be set before
        // the operation runs.
        view.getModel().setValue("projectf7", project);

        view.invokeOperation("configquery");

        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_bidopenconfigquery", shown.getFormId());
        assertEquals(project.getPkValue(), shown.getPkId());
        // The project's config opens as a bill keyed by the project's primary key, in VIEW status.
        assertEquals(kd.bos.bill.OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void bizSummaryShowsTheStoredRowsAndPoolsManualBaseValues() {
        DynamicObject scheme = save("src_scheme", "ismanualbasevalue", true);
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        DynamicObject bizsum = build("src_bidassess_bizsum", "scheme", scheme);
        // The stored summary's own placeholder row is replaced on open by the two
        // src_bidassess_biz rows whose billid is the summary's primary key, in the order they were
        // saved.
        row(bizsum, "entryentity", "supplier", null, "bizscore", java.math.BigDecimal.ZERO);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bizsum});
        Object pk = bizsum.getPkValue();
        DynamicObject r1 = save("src_bidassess_biz", "billid", pk, "supplier", s1, "bizscore", java.math.BigDecimal.TEN);
        DynamicObject r2 = save("src_bidassess_biz", "billid", pk, "supplier", s2, "bizscore", java.math.BigDecimal.ONE);

        BillView view = openChild("src_bidassess_bizsum", pk, parent, new SrcBidassessBizsumEdit());

        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(ids(r1, r2), ids(rows.get(0), rows.get(1)));
        assertEquals(s2.getPkValue(), rows.get(1).getDynamicObject("supplier").getPkValue());
        // The scheme's ismanualbasevalue flag is what enables basevalue.
        assertTrue(view.isEnabled("basevalue", -1));
        view.invokeOperation("save");
        // On save, a map with one entry per row is put into PdsObjectPools under the summary's
        // primary key followed by "_src_bidassess_bizsum_basevalue"; two rows give size 2.
        java.util.Map<?, ?> pooled = (java.util.Map<?, ?>) kd.scm.pds.common.entity.PdsObjectPools
                .getInstance(pk + "_src_bidassess_bizsum_basevalue");
        assertEquals(2, pooled.size());
    }

    @Test
    void bizSummaryWithoutAParentPoolsItsRowsOnSave() {
        DynamicObject bizsum = build("src_bidassess_bizsum", "scheme", save("src_scheme"));
        row(bizsum, "entryentity", "supplier", save("bd_supplier"));
        Object pk = store(bizsum).getPkValue();

        // Even with no parent view, save pools one entry for the summary's single stored row.
        openChild("src_bidassess_bizsum", pk, null, new SrcBidassessBizsumEdit()).invokeOperation("save");

        assertEquals(1, ((java.util.Map<?, ?>) kd.scm.pds.common.entity.PdsObjectPools
                .getInstance(pk + "_src_bidassess_bizsum_basevalue")).size());
    }

    @Test
    void archiveSchemeTakesTheParentsSchemeTypeAndHidesPackageUnlessByPackage() {
        // A file scheme of type "1" is attached to the project and saved, so the archive form
        // opened under the project reads that type.
        project.set("filescheme", save("src_filescheme", "type", "1"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("src_archivefile");

        kd.bos.mvc.form.FormView view = Host.open(parameter, Host.openBill("src_project", project.getPkValue()),
                new SrcArchiveFileEdit());

        assertEquals("1", view.getModel().getValue("type"));
        // With type "1" the package field stays hidden, matching the by-package rule in the test
        // name.
        assertFalse(view.isVisible("package"));
    }
}
