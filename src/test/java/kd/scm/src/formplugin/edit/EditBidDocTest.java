/*
 * Tests the supplier bid-document batch download plugin, opened as a child of a supplier-bid bill.
 * openDoc builds a bid document for the shared project with one entry row, optionally attaches a
 * stored file, and opens the document under a parent bill for the shared supplier. Clicking an
 * attachment cell marks the supplier's invitation as downloaded. The batch operation then either
 * yields a download URL and log entries, or is cancelled with a tip when there is no file.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class EditBidDocTest {

    private DynamicObject project;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P1", "managetype", "1");
        supplier = save("bd_supplier", "number", "S1", "name", "Sup");
    }

    private FormView openDoc(boolean withFile) {
        DynamicObject doc = build("src_biddoc_sup", "origin", "2", "projectf7", project);
        // The document has a single entry row. Without a file its bidattach collection stays
        // empty, which drives the cancelled case.
        DynamicObject row = row(doc, "entryentity", "packfiletype", "1");
        if (withFile) {
            DynamicObject file = save("bd_attachment", "name", "a.pdf", "url", "/files/a.pdf", "size", 10L);
            row.getDynamicObjectCollection("bidattach").addNew().set("fbasedataid", file);
        }
        store(doc);
        // The parent bill carries the supplier whose invitation the attachment click is expected
        // to mark.
        BillView parent = Host.openBill("src_supplierbid", save("src_supplierbid", "supplier", supplier).getPkValue());
        return openChild("src_biddoc_sup", doc.getPkValue(), parent, new SrcBatchDownloadDocEdit());
    }

    /**
     * Collects the operation type of each business log, asserting that each log was written under
     * the bachdowload key for the shared project.
     */
    private List<String> logs() {
        List<String> types = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("pds_bizoplog", "optype,opkey,project,billid", null)) {
            assertEquals("bachdowload", log.getString("opkey"));
            assertEquals(project.getPkValue(), log.get("billid"));
            types.add(log.getString("optype"));
        }
        return types;
    }

    @Test
    void supplierDownloadsAreMarkedAndLogged() {
        DynamicObject invite = save("src_supplierinvite", "billid", project.getPkValue(), "supplier", supplier,
                "isdownload", "0");
        FormView view = openDoc(true);

        ((EntryGrid) view.getControl("entryentity")).fireCellClick("bidattach", 0, false);
        assertEquals("1", QueryServiceHelper.queryOne("src_supplierinvite", "isdownload",
                new kd.bos.orm.query.QFilter("id", "=", invite.getPkValue()).toArray()).getString("isdownload"));

        assertTrue(view.invokeOperation("bachdowload").isSuccess());
        assertNotNull(view.getDownloadUrl());
        // The attachment click and the batch operation each write one log, in that order.
        assertEquals(java.util.Arrays.asList("下载标书", "批量下载标书"), logs());
    }

    @Test
    void batchDownloadWithoutFilesIsCancelledWithATip() {
        FormView view = openDoc(false);

        assertFalse(view.invokeOperation("bachdowload").isSuccess());
        assertEquals("没有可下载的文件。", view.getLastMessage());
        // A cancelled batch writes no log.
        assertTrue(logs().isEmpty());
    }
}
