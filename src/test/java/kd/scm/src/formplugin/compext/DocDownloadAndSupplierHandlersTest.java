/*
 * Drives the batch-download plug-in and related extension handlers on a supplier's bid document
 * form against fixture storage. setUp stores project P001, supplier Acme, package K1 and a
 * document with origin "2" holding two rows for Acme. Row 0 has package K1, file type "1" and
 * a.pdf under bidattach. Row 1 has no package, file type "2" and v.pdf under voucher. Download
 * tests read the zip back from FileStore through the view's download URL and compare its entry
 * names. Handler tests run through ExtPluginFactory with an ExtPluginContext carrying the view,
 * project or bill, then check stored flags or control visibility.
 */
package kd.scm.src.formplugin.compext;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.AppParameters;
import kd.bos.standin.FileStore;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.formplugin.edit.SrcBatchDownloadDocEdit;

/** Batch download of a supplier's bid documents and the handlers that act on a bill's supplier rows. */
class DocDownloadAndSupplierHandlersTest {

    private DynamicObject project;
    private DynamicObject supplier;
    private DynamicObject pack;
    /**
     * Built and saved in setUp; tests that change its rows must save it again before openDocForm,
     * which loads it by primary key.
     */
    private DynamicObject doc;

    @BeforeEach
    void setUp() {
        reset();
        // The bill number "P001" shows up at the start of the zip file name.
        project = save("src_project", "billno", "P001", "managetype", "2", "openstatus", "2");
        supplier = save("bd_supplier", "number", "S1", "name", "Acme");
        pack = save("src_bidopenpackage", "packagename", "K1");
        doc = build("src_biddoc_sup", "projectf7", project, "origin", "2");
        // Row 0's folder is built from supplier name, file type and package name, giving
        // "Acme-1-K1" after the bracketed number.
        row(doc, "entryentity", "supplier", supplier, "package", pack, "packfiletype", "1")
                .getDynamicObjectCollection("bidattach").addNew().set("fbasedataid", file("a.pdf", 10));
        // Row 1 has no package and keeps its file under voucher, so a download reading bidattach
        // skips it and its folder has no package part.
        row(doc, "entryentity", "supplier", supplier, "packfiletype", "2")
                .getDynamicObjectCollection("voucher").addNew().set("fbasedataid", file("v.pdf", 10));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {doc});
    }

    /**
     * Stores the name's bytes under attachment/<name> and saves a record pointing there. The
     * recorded size is independent of the byte count, so only the size field can push a zip past
     * the maximum.
     */
    private static DynamicObject file(String name, long size) {
        FileStore.put("attachment/" + name, name.getBytes());
        return save("bd_attachment", "uid", "u-" + name, "name", name, "url", "attachment/" + name, "size", size);
    }

    /** The supplier's document form, opened from their invitation with the download plug-in. */
    private FormView openDocForm() {
        // The invitation of this supplier and project becomes the parent. This adds one more
        // src_supplierinvite record, separate from those downloadRecords creates.
        DynamicObject invite = save("src_supplierinvite", "supplier", supplier, "projectf7", project);
        FormView parent = Host.openBill("src_supplierinvite", invite.getPkValue());
        return openChild("src_biddoc_sup", doc.getPkValue(), parent, new SrcBatchDownloadDocEdit());
    }

    private static List<String> zipEntries(String url) throws IOException {
        List<String> names = new ArrayList<>();
        // Reads the stored zip at the URL and lists its entry names in archive order.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FileStore.get(url)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void batchDownloadZipsTheRowsFilesIntoSupplierFolders() throws IOException {
        FormView view = openDocForm();

        // "bachdowload" is the operation key as registered; with no selection or field named, all
        // rows and the bidattach field are used.
        view.invokeOperation("bachdowload");

        String url = view.getDownloadUrl();
        // The file name is the bill number, a fixed label and a run of digits; only row 0
        // contributes, since row 1 has nothing under bidattach.
        assertTrue(url.substring(url.lastIndexOf('/') + 1).matches("P001_全部附件_\\d+\\.zip"), url);
        assertEquals(Collections.singletonList("(1)Acme-1-K1/a.pdf"), zipEntries(url));
    }

    @Test
    void batchDownloadTakesTheSelectedRowsAndTheNamedAttachmentField() throws IOException {
        FormView view = openDocForm();
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.addParam("attachment", "voucher");

        ExtPluginFactory.executeExtplugin("SrcBatchDownloadDocHandler", context, true);

        assertEquals(Collections.singletonList("(1)Acme-2/v.pdf"), zipEntries(view.getDownloadUrl()));
        assertTrue(context.isSucced());
        // One source object for the one selected row.
        assertEquals(1, context.getSourceObjs().size());
    }

    @Test
    void batchDownloadStartsANewZipAtTheMaximumSize() throws IOException {
        // Lowers maxfilesize to 1. Both files below record a size of 1024 × 1024, and the test
        // expects them in separate zips.
        AppParameters.set("0DUM2+6E41IA", "maxfilesize", 1);
        // Row 1 gains a bidattach file, so both rows now contribute.
        doc.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("bidattach").addNew()
                .set("fbasedataid", file("b.pdf", 1024 * 1024));
        // a.pdf is written again at the same path, now with the larger recorded size.
        doc.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("bidattach").get(0)
                .set("fbasedataid", file("a.pdf", 1024 * 1024));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {doc});
        FormView view = openDocForm();

        view.invokeOperation("bachdowload");

        // The zip at the view's final download URL holds b.pdf alone, so a.pdf went elsewhere.
        assertEquals(Collections.singletonList("(2)Acme-2/b.pdf"), zipEntries(view.getDownloadUrl()));
    }

    @Test
    void batchDownloadOfRowsWithoutFilesDownloadsNothing() {
        // After clearing, neither row has anything under bidattach, because row 1 only ever had
        // voucher.
        doc.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("bidattach").clear();
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {doc});
        FormView view = openDocForm();
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);

        ExtPluginFactory.executeExtplugin("SrcBatchDownloadDocHandler", context, true);

        // No zip is produced: the URL stays null and no source objects are collected.
        assertNull(view.getDownloadUrl());
        assertTrue(context.getSourceObjs().isEmpty());
    }

    /**
     * Saves one record per entity, in the order enroll, invite, bid-open, all for this project and
     * package with isdownload "0"; downloadFlags reloads them in the same order.
     */
    private DynamicObject[] downloadRecords(DynamicObject owner) {
        List<DynamicObject> records = new ArrayList<>();
        for (String entity : new String[] {"src_enrollsupplier", "src_supplierinvite", "src_bidopensupplier"}) {
            records.add(save(entity, "billid", project.getPkValue(), "supplier", owner, "package_id", pack.getPkValue(),
                    "isdownload", "0"));
        }
        return records.toArray(new DynamicObject[0]);
    }

    private static List<String> downloadFlags(DynamicObject[] records) {
        List<String> flags = new ArrayList<>();
        for (DynamicObject record : records) {
            flags.add(BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName())
                    .getString("isdownload"));
        }
        return flags;
    }

    @Test
    void downloadAfterHandlerMarksTheSuppliersRecordsAsDownloaded() {
        DynamicObject[] own = downloadRecords(supplier);
        // A second supplier's records on the same project and package, which must stay untouched.
        DynamicObject[] others = downloadRecords(save("bd_supplier", "number", "S2"));
        FormView view = openDocForm();

        ((EntryGrid) view.getControl("entryentity")).fireCellClick("bidattach", 0, false);

        // All three of Acme's records flip to "1" while S2's stay "0", so the marking is limited
        // to the document's supplier.
        assertEquals(Arrays.asList("1", "1", "1"), downloadFlags(own));
        assertEquals(Arrays.asList("0", "0", "0"), downloadFlags(others));
    }

    @Test
    void downloadAfterHandlerWritesNothingAfterAFailedDownloadOrOffTheSupplierSide() {
        DynamicObject[] own = downloadRecords(supplier);
        FormView view = openDocForm();
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The first run reports a failed download; the second succeeds but with origin "1".
        // Neither may write a flag.
        context.setSucced(false);
        ExtPluginFactory.executeExtplugin("SrcBatchDownloadDocAfterHandler", context, true);

        view.getModel().setValue("origin", "1");
        context.setSucced(true);
        ExtPluginFactory.executeExtplugin("SrcBatchDownloadDocAfterHandler", context, true);

        assertEquals(Arrays.asList("0", "0", "0"), downloadFlags(own));
    }

    /** The supplier grid of an aptitude audit of the project, with one supplier not yet pushed. */
    private ExtPluginContext supplierGrid(String opentype, String openstatus, String... components) {
        // Visibility depends on these project fields and on one tplentry row per component number,
        // so the project is saved again.
        project.set("opentype", opentype);
        project.set("openstatus", openstatus);
        for (String component : components) {
            row(project, "tplentry", "tmp_component", save("pds_component", "number", component));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject audit = save("src_aptitudeaudit", "projectf7", project);
        FormView parent = Host.openBill("src_aptitudeaudit", audit.getPkValue());
        FormView view = openChild("src_tendersupplier", null, parent);
        // One supplier row with isaptpush false stands for a supplier not yet pushed.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("isaptpush", false, 0);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The project object handed to the handler is the audit bill, not the project.
        context.setProjectObj(audit);
        ExtPluginFactory.executeExtplugin("SrcBatchPushButtonVisible", context, true);
        return context;
    }

    @Test
    void pushButtonsShowOnlyForTheOpenEntryComponentAndUnpushedSuppliers() {
        // Opened project with only the aptitude config component: aptpush is the only push button
        // expected to show.
        FormView view = (FormView) supplierGrid("9", "2", "src_aptitudeconfig").getView();

        assertTrue(view.isVisible("aptpush"));
        assertFalse(view.isVisible("aptpush2"));
        assertFalse(view.isVisible("bidpush"));
    }

    @Test
    void pushButtonsHideBeforeOpeningOrWithoutAnyAssessment() {
        // Without any component rows, the rank and total score columns are hidden.
        FormView noAssessment = (FormView) supplierGrid("9", "2").getView();
        assertFalse(noAssessment.isVisible("currentrank"));
        assertFalse(noAssessment.isVisible("sumscore"));

        // openstatus "1" with the component present hides the push button and pushed column but
        // keeps the rank column.
        FormView unopened = (FormView) supplierGrid("9", "1", "src_aptitudeconfig").getView();
        assertFalse(unopened.isVisible("aptpush"));
        assertFalse(unopened.isVisible("isaptpush"));
        assertTrue(unopened.isVisible("currentrank"));
    }

    @Test
    void tenderSupplierSaveCopiesEntryValuesButKeepsSupplierFields() {
        DynamicObject bill = save("src_bidopen", "projectf7", project);
        DynamicObject stored = save("src_bidopensupplier", "billid", bill.getPkValue(), "supplier", supplier,
                "note", "old", "isdownload", "1");
        // The row's id equals the stored record's id, so the handler writes onto that record; its
        // supplier and isdownload differ on purpose.
        row(bill, "entryentity", "id", stored.getPkValue(), "supplier", save("bd_supplier", "number", "S9"),
                "note", "checked", "isdownload", "0");
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);

        ExtPluginFactory.executeExtplugin("SrcTenderSupplierSaveEntryData", context, true);

        DynamicObject after = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "src_bidopensupplier");
        // note is copied, while the stored supplier and isdownload "1" survive.
        assertEquals("checked", after.getString("note"));
        assertEquals(supplier.getPkValue(), after.getDynamicObject("supplier").getPkValue());
        assertEquals("1", after.getString("isdownload"));
    }
}
