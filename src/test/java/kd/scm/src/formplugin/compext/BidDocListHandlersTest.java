/*
 * Tests the evaluation-document list's extension handlers by running each one by name through
 * ExtPluginFactory on a context built from a src_bidassessdoc view. setUp saves a project on a
 * flow with supplier aptitude replies, open status "2" and manage type "2", plus suppliers S1 and
 * S2 and package K1, then opens the document view with projectf7 set. Filter handlers write
 * package ids and QFilters into the context. Loader handlers append rows to entryentity, and some
 * of them honour a package limit already in the context, so running a filter first on the same
 * context limits the loaders that follow. Each assertion reads the view's entry rows or the
 * context the handler left behind.
 */
package kd.scm.src.formplugin.compext;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * The loaders and filters that the evaluation-document list runs by name after binding its data,
 * each on the context that list hands them (view, project, excluded fields, package filter).
 */
class BidDocListHandlersTest {

    private DynamicObject project;
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject k1;
    /**
     * Replaced by openUnder and by the open-status loop, so context() always binds whichever view
     * is current.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject flow = save("pds_flowconfig", "isSupplierReplyAptitude", true);
        project = save("src_project", "srctype", flow, "openstatus", "2", "managetype", "2");
        s1 = save("bd_supplier", "number", "S1");
        s2 = save("bd_supplier", "number", "S2");
        k1 = save("src_bidopenpackage", "packagename", "K1");
        view = Host.openBill("src_bidassessdoc", null);
        view.getModel().setValue("projectf7", project.getPkValue());
    }

    private ExtPluginContext context() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setProjectId((Long) project.getPkValue());
        // The project object is read from the view's projectf7 when context() is called, not from
        // the project field.
        context.setProjectObj(view.getModel().getDataEntity().getDynamicObject("projectf7"));
        context.setExcludedFields(new HashSet<>(Arrays.asList("id", "seq")));
        return context;
    }

    /**
     * Returns the same context so handlers can be chained, as when the enrolment loader runs after
     * the bid-document loader.
     */
    private static ExtPluginContext run(String name, ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(name, context, true);
        return context;
    }

    private DynamicObjectCollection rows() {
        return view.getModel().getEntryEntity("entryentity");
    }

    private static DynamicObject file(String name) {
        // The uid is derived from the name, so two calls with the same name give the same uid.
        return save("bd_attachment", "uid", "u-" + name, "name", name);
    }

    /** A stored object whose attachment field holds these files. */
    private static DynamicObject withFiles(String entity, String field, Object[] values, DynamicObject... files) {
        // Builds the record, adds one fbasedataid row per file to the attachment field, then
        // stores it. Passing the same file object to two records is how the tests set up shared
        // files.
        DynamicObject obj = build(entity, values);
        for (DynamicObject file : files) {
            row(obj, field, "fbasedataid", file);
        }
        return store(obj);
    }

    @Test
    void scorerFilterLimitsAScorerToThePackagesOfTheirTasks() {
        DynamicObject k2 = save("src_bidopenpackage", "packagename", "K2");
        DynamicObject task = save("src_scoretask", "project", project, "bizstatus", "B");
        save("src_scoretask_scorerf7", "billid", task, "package", k1, "scorer", USER);
        // Package K2's scorer is user 7L and not the current user, so only K1 should survive.
        save("src_scoretask_scorerf7", "billid", task, "package", k2, "scorer", 7L);

        ExtPluginContext context = run("SrcScorerPackageDocFilter", context());

        assertEquals(Collections.singleton(k1.getPkValue()), context.getPackageIds());
        // The QFilters written by the handler match exactly the one scorer row of the current
        // user.
        assertEquals(1, QueryServiceHelper.query("src_scoretask_scorerf7", "id", context.getQfilters().toArray()).size());
    }

    @Test
    void scorerFilterLeavesProjectRolesAndOtherManageTypesUnlimited() {
        DynamicObject task = save("src_scoretask", "project", project, "bizstatus", "B");
        save("src_scoretask_scorerf7", "billid", task, "package", k1, "scorer", USER);
        // A member record in role SYS001 leaves the package ids null, meaning no package limit.
        DynamicObject role = save("pds_bizrole", "number", "SYS001");
        DynamicObject member = save("src_memberclarify", "project", project, "bidder", USER, "bizrole", role);
        assertNull(run("SrcScorerPackageDocFilter", context()).getPackageIds());

        // With the role removed, manage type "1" on its own also leaves the package ids null.
        member.set("bizrole", null);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {member});
        project.set("managetype", "1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        assertNull(run("SrcScorerPackageDocFilter", context()).getPackageIds());
    }

    @Test
    void bidDocFilterKeepsPublishedDocsAndOpenedBidsOnly() {
        // Status "C" is published; "H" is a bid whose compkey is src_biddoc_sup; "A" should never
        // pass.
        DynamicObject published = save("src_biddoctplf7", "project", project, "entrystatus", "C");
        DynamicObject bid = save("src_biddoctplf7", "project", project, "entrystatus", "H", "compkey", "src_biddoc_sup");
        save("src_biddoctplf7", "project", project, "entrystatus", "A");
        project.set("openstatus", "1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});

        // The filter is built once, with open status "1".
        QFilter filter = run("SrcSupplierBidDocFilterHandler", context()).getQfilters();
        assertEquals(ids(published), idsPassing("src_biddoctplf7", filter.toArray()));

        project.set("openstatus", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        // Reusing the same filter after the project is saved with open status "2" now passes the
        // "H" bid too, so the condition reads the stored project when the query runs, not when the
        // filter is built.
        assertEquals(ids(published, bid), idsPassing("src_biddoctplf7", filter.toArray()));
    }

    private FormView openUnder(String parentEntity, Object... values) {
        DynamicObject parent = save(parentEntity, values);
        FormView parentView = Host.openBill(parentEntity, parent.getPkValue());
        // The document view is opened as a child of the saved parent bill, and the field is
        // replaced so context() uses it.
        view = openChild("src_bidassessdoc", null, parentView);
        view.getModel().setValue("projectf7", project.getPkValue());
        return view;
    }

    @Test
    void bidDocAttachLoadsPublishedDocsThatHaveFiles() {
        openUnder("src_bidassess", "projectf7", project);
        // Only a status "C" document that has files yields a row. The "A" one with files and the
        // "C" one without files give nothing.
        withFiles("src_biddoctplf7", "bidattach", new Object[] {"project", project, "entrystatus", "C",
            "packfilename", "tech.pdf"}, file("tech.pdf"));
        withFiles("src_biddoctplf7", "bidattach", new Object[] {"project", project, "entrystatus", "A"}, file("draft"));
        save("src_biddoctplf7", "project", project, "entrystatus", "C");

        run("SrcSupplierBidDocAttachHandler", context());

        assertEquals(Collections.singletonList("tech.pdf"), packFileNames());
    }

    private List<String> packFileNames() {
        return rows().stream().map(row -> row.getString("packfilename")).collect(Collectors.toList());
    }

    @Test
    void bidDocAttachWithADocFilterSchemeTakesItsTypesAndOpenControl() {
        openUnder("src_bidassess", "projectf7", project);
        Object[] shared = {"project", project, "supplier", s1, "packfiletype", "2"};
        // Both records are type "2" for S1. Only the one in status "B" ("biz") should load under
        // this filter scheme.
        withFiles("src_biddoctplf7", "bidattach", concat(shared, "entrystatus", "B", "packfilename", "biz"), file("b"));
        withFiles("src_biddoctplf7", "bidattach", concat(shared, "entrystatus", "C", "packfilename", "open"), file("c"));
        withFiles("src_biddoctplf7", "bidattach", new Object[] {"project", project, "supplier", s1,
            "packfiletype", "1", "entrystatus", "B"}, file("t"));
        ExtPluginContext context = context();
        // Component key "2" limits the rows to pack file type "2". Open control "0" is what keeps
        // the status "B" document and drops the status "C" one.
        context.setCompKeys(Collections.singleton("2"));
        context.setExtFilterObj(build("pds_extfilter", "isopencontrol", "0"));

        run("SrcSupplierBidDocAttachHandler", context);

        assertEquals(Collections.singletonList("biz"), packFileNames());
    }

    private static Object[] concat(Object[] head, Object... tail) {
        List<Object> all = new ArrayList<>(Arrays.asList(head));
        all.addAll(Arrays.asList(tail));
        return all.toArray();
    }

    @Test
    void bidDocAttachDropsBusinessDocsWhileTechnicalBidsOpenInParallel() {
        // Open type "3" on the parent bill drops business documents (type "2") and keeps technical
        // ones (type "1").
        openUnder("src_bidassess", "projectf7", project, "opentype", "3");
        Object[] shared = {"project", project, "entrystatus", "C"};
        withFiles("src_biddoctplf7", "bidattach", concat(shared, "packfiletype", "1", "packfilename", "tec"), file("t"));
        withFiles("src_biddoctplf7", "bidattach", concat(shared, "packfiletype", "2", "packfilename", "biz"), file("b"));

        run("SrcSupplierBidDocAttachHandler", context());

        assertEquals(Collections.singletonList("tec"), packFileNames());
    }

    @Test
    void enrollAttachLoadsEnrolmentsWithFilesAndDatesThem() {
        // A fixed instant, shared by both enrolments, so the copied billdate can be compared
        // exactly.
        java.util.Date applied = new java.util.Date(1704153600000L);
        withFiles("src_enrollsupplier", "bidattach", new Object[] {"billid", project, "supplier", s1,
            "applytime", applied}, file("enrol.pdf"));
        // S2 enrolled but attached no file, so it yields no row.
        save("src_enrollsupplier", "billid", project, "supplier", s2, "applytime", applied);

        run("SrcSupplierEnrollAttachHandler", context());

        assertEquals(1, rows().size());
        // The enrolment's applytime becomes the row's billdate.
        assertEquals(applied, rows().get(0).getDate("billdate"));
    }

    @Test
    void scorerPackageFilterStillLimitsTheEnrolmentsAfterTheBidDocs() {
        openUnder("src_bidassess", "projectf7", project);
        DynamicObject k2 = save("src_bidopenpackage", "packagename", "K2");
        DynamicObject task = save("src_scoretask", "project", project, "bizstatus", "B");
        save("src_scoretask_scorerf7", "billid", task, "package", k1, "scorer", USER);
        withFiles("src_enrollsupplier", "bidattach", new Object[] {"billid", project, "package", k1}, file("k1.pdf"));
        withFiles("src_enrollsupplier", "bidattach", new Object[] {"billid", project, "package", k2}, file("k2.pdf"));
        // The scorer filter runs first on this context. The user scores K1 only, so the K2
        // enrolment must be dropped even after the bid-document loader has run on the same
        // context.
        ExtPluginContext context = run("SrcScorerPackageDocFilter", context());

        run("SrcSupplierEnrollAttachHandler", run("SrcSupplierBidDocAttachHandler", context));

        assertEquals(Collections.singletonList(k1.getPkValue()), rows().stream()
                .map(row -> row.getDynamicObject("package").getPkValue()).collect(Collectors.toList()));
    }

    private static Map<String, Object> panelFile(String uid, String name) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", uid);
        attachment.put("name", name);
        // The upload map carries a uid, name, url and createUserId. Some tests remove or repeat
        // entries to exercise the creator fallback and de-duplication.
        attachment.put("url", "/files/" + name);
        attachment.put("createUserId", 7L);
        return attachment;
    }

    @Test
    void quoteBillAttachAddsARowPerAuditedBillWithPanelFiles() {
        // Two audited tender bills, but only S1's has panel files. The S2 tender adds no row.
        DynamicObject tender = save("tnd_tenderbill", "project", project, "billstatus", "C", "supplier", s1,
                "supplierip", "1.1.1.1");
        save("tnd_tenderbill", "project", project, "billstatus", "C", "supplier", s2);
        DynamicObject quote = save("tnd_quotebill", "project", project, "billstatus", "C", "supplier", s2, "turns", "2");
        AttachmentServiceHelper.upload("tnd_tenderbill", tender.getPkValue(), "attachmentpanel",
                Collections.singletonList(panelFile("u1", "tender.pdf")));
        AttachmentServiceHelper.upload("tnd_quotebill", quote.getPkValue(), "attachmentpanel",
                Collections.singletonList(panelFile("u2", "quote.pdf")));

        run("SrcQuoteBillAttachHandler", context());

        // Each row is type/turns/name: the tender becomes type "3" in turn "1", and the quote bill
        // becomes type "8" in its own turn "2". Names get the bill-attachment prefix.
        assertEquals(Arrays.asList("3/1/单据附件：tender.pdf", "8/2/单据附件：quote.pdf"), rows().stream()
                .map(row -> row.getString("packfiletype") + "/" + row.getString("turns") + "/" + row.getString("packfilename"))
                .collect(Collectors.toList()));
        DynamicObject stored = QueryServiceHelper.queryOne("bd_attachment", "creator", new QFilter("uid", "=", "u1").toArray());
        // The panel's createUserId becomes the creator of the bd_attachment record made for uid
        // u1.
        assertEquals(7L, stored.getLong("creator"));
    }

    @Test
    void quoteBillAttachTakesAMissingCreatorFromTheAttachmentTable() {
        DynamicObject tender = save("tnd_tenderbill", "project", project, "billstatus", "C", "supplier", s1);
        Map<String, Object> noCreator = panelFile("u2", "b.pdf");
        // u2 is uploaded without createUserId. Its creator is then set to 9 directly on the
        // bos_attachment row.
        noCreator.remove("createUserId");
        AttachmentServiceHelper.upload("tnd_tenderbill", tender.getPkValue(), "attachmentpanel",
                Arrays.asList(panelFile("u1", "a.pdf"), noCreator));
        store(BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bos_attachment", "id",
                new QFilter("uid", "=", "u2").toArray()).get("id"), "bos_attachment"), "FCREATEMEN", 9L);

        run("SrcQuoteBillAttachHandler", context());

        // The loader fills the missing creator from that bos_attachment row, which gives 9.
        assertEquals(9L, QueryServiceHelper.queryOne("bd_attachment", "creator",
                new QFilter("uid", "=", "u2").toArray()).getLong("creator"));
    }

    @Test
    void billAttachLoadersWaitUntilTheProjectIsOpenedAndNotNegotiating() {
        DynamicObject tender = save("tnd_tenderbill", "project", project, "billstatus", "C", "supplier", s1);
        AttachmentServiceHelper.upload("tnd_tenderbill", tender.getPkValue(), "attachmentpanel",
                Collections.singletonList(panelFile("u1", "tender.pdf")));
        DynamicObject change = save("tnd_bidchange", "project", project, "billstatus", "C", "supplier", s1);
        AttachmentServiceHelper.upload("tnd_bidchange", change.getPkValue(), "attachmentpanel",
                Collections.singletonList(panelFile("u2", "change.pdf")));
        withFiles("src_purlistf7", "purlistentry_supfj", new Object[] {"project", project, "parentid",
            tender.getPkValue(), "supplier", s1, "billtype", "1"}, file("list.xls"));
        // For open status "1" and for "7", none of the three loaders adds a row, even though
        // audited bills and list files exist.
        for (String status : new String[] {"1", "7"}) {
            project.set("openstatus", status);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
            // A fresh view per status, so rows from the first pass cannot hide an empty result in
            // the second.
            view = Host.openBill("src_bidassessdoc", null);
            view.getModel().setValue("projectf7", project.getPkValue());
            for (String name : new String[] {"SrcQuoteBillAttachHandler", "SrcQuoteBillEntryAttachHandler",
                "SrcTndBidChangeAttachHandler"}) {
                run(name, context());
            }
            // The status string is the failure message, naming which pass added rows.
            assertTrue(rows().isEmpty(), status);
        }
    }

    @Test
    void quoteBillEntryAttachGroupsPurchaseListFilesByBillSupplierAndPackage() {
        DynamicObject tender = save("tnd_tenderbill", "project", project, "supplier", s1,
                "billdate", new java.util.Date(1704153600000L), "supplierip", "1.1.1.1");
        DynamicObject shared = file("shared.xls");
        // Both list records share the same tender, supplier and package, so they are merged into
        // one row.
        Object[] values = {"project", project, "parentid", tender.getPkValue(), "supplier", s1, "package", k1, "billtype", "1"};
        withFiles("src_purlistf7", "purlistentry_supfj", values, shared, file("a.xls"));
        withFiles("src_purlistf7", "purlistentry_supfj", values, shared);
        // A bill type "3" record carries neg.xls and must not appear.
        withFiles("src_purlistf7", "purlistentry_supfj", concat(values, "billtype", "3"), file("neg.xls"));

        run("SrcQuoteBillEntryAttachHandler", context());

        assertEquals(1, rows().size());
        DynamicObject row = rows().get(0);
        assertEquals("8", row.getString("packfiletype"));
        // shared.xls appears on both records but is counted once: shared plus a.xls gives 2 files.
        assertEquals(2, row.getDynamicObjectCollection("bidattach").size());
        assertEquals("1", row.getString("turns"));
        assertEquals("1.1.1.1", row.getString("supplierip"));
        // The row takes its turn "1", the IP and the bill date from the tender bill.
        assertEquals(tender.getDate("billdate"), row.getDate("billdate"));
    }

    @Test
    void aptitudeReplyAttachAddsARowPerSupplierWithItsOwnDateAndIp() {
        DynamicObject shared = file("licence.pdf");
        Object[] s1Task = {"project", project, "supplier", s1, "package", k1, "cfmstatus", "C", "supplierip", "1.1.1.1"};
        withFiles("src_scoretask", "supaptattach", s1Task, shared, file("cert.pdf"));
        // S1's two confirmed tasks merge into one row, with shared.xls counted once, giving 2
        // files. S2's task in status "A" is left out.
        withFiles("src_scoretask", "supaptattach", s1Task, shared);
        withFiles("src_scoretask", "supaptattach", new Object[] {"project", project, "supplier", s2, "package", k1,
            "cfmstatus", "C", "supplierip", "2.2.2.2"}, file("s2.pdf"));
        withFiles("src_scoretask", "supaptattach", new Object[] {"project", project, "supplier", s2, "package", k1,
            "cfmstatus", "A"}, file("draft.pdf"));

        run("SrcAptitudeReplyAttachHandler", context());

        Map<Long, String> bySupplier = rows().stream().collect(Collectors.toMap(row -> row.getLong("supplier.id"),
                row -> row.getString("packfiletype") + "/" + row.getDynamicObjectCollection("bidattach").size()
                        + "/" + row.getString("supplierip")));
        Map<Long, String> expected = new HashMap<>();
        // Type "5" rows, each with its supplier's file count and its own task IP.
        expected.put((Long) s1.getPkValue(), "5/2/1.1.1.1");
        expected.put((Long) s2.getPkValue(), "5/1/2.2.2.2");
        assertEquals(expected, bySupplier);
    }

    @Test
    void aptitudeReplyEntryAttachTakesTheFilesOfTheTaskIndexRows() {
        DynamicObject task = save("src_scoretask", "project", project, "supplier", s1, "package", k1, "cfmstatus", "C",
                "supplierip", "1.1.1.1");
        DynamicObject shared = file("licence.pdf");
        withFiles("src_scoretask_indexf7", "aptitudereply_fj", new Object[] {"billid", task}, shared, file("a.pdf"));
        withFiles("src_scoretask_indexf7", "aptitudereply_fj", new Object[] {"billid", task}, shared);
        ExtPluginContext context = context();
        // The package limit is set by hand here instead of running the scorer filter.
        context.setPackageIds(Collections.singleton((Long) k1.getPkValue()));

        run("SrcAptitudeReplyEntryAttachHandler", context);

        assertEquals(1, rows().size());
        // The index rows share licence.pdf, so the row holds 2 distinct files. Its IP comes from
        // the parent task.
        assertEquals(2, rows().get(0).getDynamicObjectCollection("bidattach").size());
        assertEquals("1.1.1.1", rows().get(0).getString("supplierip"));
    }

    @Test
    void aptitudeReplyLoadersNeedTheSupplierReplyFlow() {
        // The project is moved to a flow without supplier aptitude replies, so even a confirmed
        // task with files yields nothing.
        project.set("srctype", save("pds_flowconfig", "isSupplierReplyAptitude", false));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        withFiles("src_scoretask", "supaptattach", new Object[] {"project", project, "supplier", s1, "cfmstatus", "C"},
                file("a.pdf"));

        run("SrcAptitudeReplyAttachHandler", context());

        assertTrue(rows().isEmpty());
    }

    @Test
    void bidChangeAttachAddsARowPerAuditedChangeWithFiles() {
        DynamicObject change = save("tnd_bidchange", "project", project, "billstatus", "C", "supplier", s1);
        // S2's audited change has no panel files, so only S1's change yields a row.
        save("tnd_bidchange", "project", project, "billstatus", "C", "supplier", s2);
        // u1 already exists in bd_attachment before the upload; u2 does not.
        save("bd_attachment", "uid", "u1", "name", "change.pdf", "creator", USER);
        AttachmentServiceHelper.upload("tnd_bidchange", change.getPkValue(), "attachmentpanel",
                Arrays.asList(panelFile("u1", "change.pdf"), panelFile("u1", "change.pdf"), panelFile("u2", "new.pdf")));

        run("SrcTndBidChangeAttachHandler", context());

        assertEquals(1, rows().size());
        assertEquals("9", rows().get(0).getString("packfiletype"));
        assertEquals(2, rows().get(0).getDynamicObjectCollection("bidattach").size());
        DynamicObject created = QueryServiceHelper.queryOne("bd_attachment", "url", new QFilter("uid", "=", "u2").toArray());
        // A bd_attachment record is created for the new uid u2, taking its url from the panel
        // entry.
        assertEquals("/files/new.pdf", created.getString("url"));
    }
}
