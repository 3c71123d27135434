/*
 * Checks the bid-document edit plugin on its stored rows. On submit it removes entry rows whose
 * file type and attachment are both empty. On save it keeps every row. setUp stores one document
 * with three rows: file type only, both fields empty, and attachment only.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

class SrcBidDocAssClearRowEditTest {

    private DynamicObject doc;

    @BeforeEach
    void setUp() {
        reset();
        doc = build("src_biddoc");
        row(doc, "entryentity", "packfiletype", "X", "bidattach", "");
        row(doc, "entryentity", "packfiletype", "", "bidattach", "");
        row(doc, "entryentity", "packfiletype", "", "bidattach", "file.pdf");
        // Saved straight through SaveServiceHelper, so doc has a primary key that the views and
        // storedRows can load by.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {doc});
    }

    /**
     * Reloads the stored document and renders each row as type/attachment, so an empty field shows
     * as nothing on its side of the slash.
     */
    private List<String> storedRows() {
        return BusinessDataServiceHelper.loadSingle(doc.getPkValue(), "src_biddoc")
                .getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("packfiletype") + "/" + row.getString("bidattach"))
                .collect(Collectors.toList());
    }

    @Test
    void submitRemovesRowsWithNeitherFileTypeNorAttachment() {
        BillView view = Host.openBill("src_biddoc", doc.getPkValue(), new SrcBidDocAssClearRowEdit());

        view.invokeOperation("submit");

        // Only the middle row, with both fields empty, is gone, and the other two keep their
        // order.
        assertEquals(java.util.Arrays.asList("X/", "/file.pdf"), storedRows());
    }

    @Test
    void saveKeepsEmptyRows() {
        BillView view = Host.openBill("src_biddoc", doc.getPkValue(), new SrcBidDocAssClearRowEdit());

        view.invokeOperation("save");

        // All three rows, including the empty one, are still stored after save.
        assertEquals(3, storedRows().size());
    }
}
