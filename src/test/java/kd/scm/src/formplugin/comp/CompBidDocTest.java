/*
 * Opens bid-document child forms under their parent bills with openChild and checks how
 * SrcBidDocPackageEdit, SrcBiddocChangeEdit and SrcIsNeedBiddocSetting fill rows, hide fields,
 * track edits and refuse operations. The package test reloads the saved record after save. The
 * other two tests read the model and the last message.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.bill.BillView;
import kd.bos.standin.Host;

class CompBidDocTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "managetype", "1");
    }

    @Test
    void packageComponentFillsEmptyPackagesWithTheByItemPackageOnSave() {
        // Of the project's two packages, the one named "ByItem" is expected to fill any row left
        // without a package.
        DynamicObject byItem = save("src_packagef7", "project", project, "packagename", "ByItem");
        DynamicObject other = save("src_packagef7", "project", project, "packagename", "P2");
        DynamicObject select = build("src_supplier_select", "parentid", project.getPkValue());
        row(select, "entryentity", "package", null);
        row(select, "entryentity", "package", other);
        store(select);
        BillView parent = Host.openBill("src_project", project.getPkValue());

        BillView view = openChild("src_supplier_select", select.getPkValue(), parent, new SrcBidDocPackageEdit());
        assertFalse(view.isVisible("package") || view.isVisible("batchfillentry") || view.isVisible("enrollpackage"));
        view.invokeOperation("save");

        DynamicObjectCollection rows = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(select.getPkValue(), "src_supplier_select").getDynamicObjectCollection("entryentity");
        // After save, the stored rows show the empty row filled with byItem and the row that
        // already had "other" left unchanged.
        assertEquals(ids(byItem, other), ids(rows.get(0).getDynamicObject("package"), rows.get(1).getDynamicObject("package")));
    }

    @Test
    void changeComponentCopiesTheOpenBidDocsAndGuardsLoadedRows() {
        DynamicObject change = store(build("src_bidchange", "project", project));
        DynamicObject chg = build("src_biddoc_chg");
        row(chg, "entryentity", "packfilename_new", "", "isnew", false);
        chg.getDynamicObjectCollection("entryentity").clear();
        store(chg);
        // Only the status "A" bid docs (a and b) are copied into the change bill; c, with status
        // "B", is left out.
        save("src_biddoctplf7", "project", project, "entrystatus", "A", "billtype", "1", "packfilename", "a", "isnew", false);
        save("src_biddoctplf7", "project", project, "entrystatus", "A", "billtype", "1", "packfilename", "b", "isnew", false);
        save("src_biddoctplf7", "project", project, "entrystatus", "B", "billtype", "1", "packfilename", "c", "isnew", false);

        BillView view = openChild("src_biddoc_chg", chg.getPkValue(), Host.openBill("src_bidchange", change.getPkValue()),
                new SrcBiddocChangeEdit());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(1).getString("packfilename_new"));
        assertFalse(rows.get(1).getBoolean("isnew"));
        view.getModel().setValue("packfilename_new", "b2", 1);
        // Editing the new file name of row 1 flips only that row's isnew flag, so loaded rows can
        // be told apart from touched ones.
        assertTrue(rows.get(1).getBoolean("isnew"));
        assertFalse(rows.get(0).getBoolean("isnew"));
        view.getModel().deleteEntryRow("entryentity", 0);
        // Row 0 was loaded rather than added, so the delete is refused with a message that only
        // newly added entries may be deleted, and both rows remain.
        assertEquals("只有当前新增的分录才允许删除。", view.getLastMessage());
        assertEquals(2, rows.size());
    }

    @Test
    void needBiddocRefusesATenderSubmitWithRowsLackingTheirBidFile() {
        DynamicObject tender = save("tnd_tenderbill", "isneedbiddoc", false);
        DynamicObject comp = build("tnd_biddoc");
        // Rows 1 and 3 (counting from 1) need a bid file, have status "A" and have no file name.
        // Row 2 has status "G" and row 4 has a file, so only rows 1 and 3 appear in the expected
        // message.
        row(comp, "entryentity", "isneedbiddoc", true, "packfilename", "", "entrystatus", "A");
        row(comp, "entryentity", "isneedbiddoc", true, "packfilename", "", "entrystatus", "G");
        row(comp, "entryentity", "isneedbiddoc", true, "packfilename", "", "entrystatus", "A");
        row(comp, "entryentity", "isneedbiddoc", true, "packfilename", "x.pdf", "entrystatus", "A");
        store(comp);

        BillView view = openChild("tnd_biddoc", comp.getPkValue(), Host.openBill("tnd_tenderbill", tender.getPkValue()),
                new SrcIsNeedBiddocSetting());

        assertTrue(view.isVisible("isneedbiddoc"));
        // The isneedbiddoc field is shown but locked on row 0.
        assertFalse(view.isEnabled("isneedbiddoc", 0));
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("第1,3行需要上传标书，请上传后操作。", view.getLastMessage());
    }
}
