/*
 * Tests the negotiation, invitation-letter, notice, payment and supplier-invite plugins against a
 * project saved with a CNY currency. The negotiation tests store purchase lists and quotes per
 * turn, then check what save writes and when opening is allowed. The notice tests check a letter's
 * defaults, its PDF, and the submit of the linked notice. paymentList and invitePage store a child
 * page and open it under a freshly opened parent bill, so the plugin can read the parent's status
 * and settings. Their tests then fire grid clicks, row selections and operations.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FileStore;
import kd.bos.standin.Host;

class EditNotifyPayTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        // Every test starts from this project, and the negotiation save is expected to copy its
        // currency.
        project = save("src_project", "billno", "P1", "currency", save("bd_currency", "number", "CNY"));
    }

    @Test
    void negotiationSaveTakesTheProjectCurrencyAndTheLastRoundsTotals() {
        DynamicObject supplier = save("bd_supplier", "name", "S");
        // Turns 1 to 3 store amounts of 100, 200 and 300 and tax amounts of 113, 226 and 339. With
        // the bill at turn 3, the expected totals are 200 and 226, which belong to turn 2.
        for (int turns = 1; turns <= 3; turns++) {
            save("src_purlistf7", "project", project, "supplier", supplier, "turns", turns,
                    "locamount", new BigDecimal(100 * turns), "loctaxamount", new BigDecimal(113 * turns));
        }
        DynamicObject bill = save("src_negotiatebill", "project", project, "turns", 3);
        BillView view = Host.openBill("src_negotiatebill", bill.getPkValue(), new SrcNegotiateBillEdit());

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = QueryServiceHelper.queryOne("src_negotiatebill", "currency,preamount,pretaxamount",
                new QFilter("id", "=", bill.getPkValue()).toArray());
        assertEquals(project.getDynamicObject("currency").getPkValue() + "/200/226", stored.getString("currency")
                + "/" + stored.getBigDecimal("preamount").intValue() + "/" + stored.getBigDecimal("pretaxamount").intValue());
    }

    @Test
    void negotiationOpensOnlyAfterAQuoteAndTheUsersYes() {
        DynamicObject supplier = save("bd_supplier", "name", "S");
        DynamicObject bill = save("src_negotiatebill", "project", project, "turns", "2", "negotiatetype", "1");
        // The purchase-list row ties the supplier to this bill through parentid; while no quote
        // exists for turn 2, negopen is refused.
        save("src_purlistf7", "parentid", bill.getPkValue(), "supplier", supplier);
        BillView view = Host.openBill("src_negotiatebill", bill.getPkValue(), new SrcNegotiateBillEdit());

        assertFalse(view.invokeOperation("negopen").isSuccess());
        assertEquals("本轮议价没有供应商报价，不允许开标。", view.getLastMessage());
        // A quote from that supplier for turn 2 with billstatus C makes negopen ask for
        // confirmation, and answering Yes completes the opening.
        save("tnd_quotebill", "project", project, "supplier", supplier, "turns", "2", "billstatus", "C");
        view.invokeOperation("negopen");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("议价开标成功。", view.getLastMessage());
    }

    @Test
    void invitationLetterDefaultsAttachesItsPdfAndPrintsItsLetterComponent() {
        DynamicObject node = save("pds_biznode", "number", "NOTIFY");
        // Only T1 is linked to biznode NOTIFY; T2, under WINNOTIFY, must not be chosen as the new
        // letter's default template.
        DynamicObject template = save("pds_tplconfig", "number", "T1", "biznode", node);
        save("pds_tplconfig", "number", "T2", "biznode", save("pds_biznode", "number", "WINNOTIFY"));
        BillView view = Host.openBill("src_notifysupplier", null, new SrcNotifySupplierEdit());

        // A new letter defaults to template T1, billstatus A and bizstatus B.
        assertEquals(template.getPkValue() + "/A/B", view.getModel().getDataEntity().getString("template") + "/"
                + view.getModel().getValue("billstatus") + "/" + view.getModel().getValue("bizstatus"));
        view.getModel().setValue("billno", "N1");
        view.getModel().setValue("bidname", "Pumps");
        // The attachment name is billno and bidname joined by underscores, followed by the letter
        // suffix, so N1 and Pumps give the name below.
        view.invokeOperation("createpdf2");
        assertEquals("N1_Pumps_邀请函.pdf",
                ((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData().get(0).get("name"));

        EditCompareTest.Operations letter = new EditCompareTest.Operations();
        // The letter component page is opened as a child of the letter view with a recorder, so
        // printletter on the parent can be seen to run printpreview on it.
        openChild("src_notifycomp", null, view, letter);
        view.invokeOperation("printletter");
        assertEquals(Arrays.asList("printpreview"), letter.done);
    }

    @Test
    void noticeSubmitNeedsItsNoticeBillAndSubmitsItToo() {
        DynamicObject letter = save("src_winnotify", "billstatus", "A");
        BillView view = Host.openBill("src_winnotify", letter.getPkValue(), new SrcNotifySupplierEdit());
        // No pds_noticesupplier is linked to the letter yet, so submit fails.
        assertFalse(view.invokeOperation("submit").isSuccess());

        // Linked through srcbillid and srcbilltype; the letter's submit must also move this notice
        // from A to B.
        DynamicObject notice = save("pds_noticesupplier", "srcbillid", letter.getPkValue(), "srcbilltype",
                "src_winnotify", "billstatus", "A");
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("B", QueryServiceHelper.queryOne("pds_noticesupplier", "billstatus",
                new QFilter("id", "=", notice.getPkValue()).toArray()).getString("billstatus"));
    }

    private FormView paymentList(String parentStatus, DynamicObject... payments) {
        // The parent bill's status is what decides whether the operation column is visible.
        DynamicObject manage = save("src_paymanage", "project", project, "billstatus", parentStatus);
        DynamicObject page = build("src_paymanage_entry");
        // One voucher backed by real bytes in FileStore is attached to every row, so batchdownload
        // has a file to pack.
        FileStore.put("attachment/v.pdf", new byte[] {1});
        DynamicObject voucher = save("bd_attachment", "name", "v.pdf", "url", "attachment/v.pdf", "size", 1L);
        for (DynamicObject payment : payments) {
            // Each row copies the payment's key as its id, along with its number and pay status,
            // so row actions lead back to the payment records.
            row(page, "entryentity", "id", payment.getPkValue(), "billno", payment.getString("billno"),
                    "paystatus", payment.getString("paystatus"), "project", project)
                    .getDynamicObjectCollection("voucher").addNew().set("fbasedataid", voucher);
        }
        return openChild("src_paymanage_entry", store(page).getPkValue(),
                Host.openBill("src_paymanage", manage.getPkValue()), new SrcPayManageAssEdit());
    }

    @Test
    void paymentLinksOpenThePaymentOfTheClickedRow() {
        DynamicObject first = save("src_payment", "billno", "PAY1", "paystatus", "A");
        DynamicObject second = save("src_payment", "billno", "PAY2", "paystatus", "B");
        FormView view = paymentList("C", first, second);

        ((EntryGrid) view.getControl("entryentity")).fireHyperLinkClick("billno", 1);

        // Clicking billno on row 1 opens the second payment in VIEW status.
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_payment/" + second.getPkValue() + "/VIEW", shown.getFormId() + "/" + shown.getPkId() + "/"
                + shown.getStatus());
        assertTrue(view.isVisible("operation"));
    }

    @Test
    void paymentActionsFollowThePaymentStatusAndTheParentsAudit() {
        DynamicObject paid = save("src_payment", "billno", "PAY1", "paystatus", "B", "amount", BigDecimal.TEN);
        FormView view = paymentList("C", paid);

        // confirm opens src_paymenthandle with the operation key as opkey and the row's payment
        // key as entryid.
        view.invokeOperation("confirm");
        FormShowParameter handle = view.getLastShownForm();
        assertEquals("src_paymenthandle/confirm/" + paid.getPkValue(), handle.getFormId() + "/"
                + handle.getCustomParam("opkey") + "/" + handle.getCustomParam("entryid"));
        // return on the same row, whose paystatus is B, shows nothing new, so the count stays at
        // the one form from confirm.
        view.invokeOperation("return");
        assertEquals(1, view.getShownForms().size());
        EntryGrid grid = view.getControl("entryentity");
        List<OperationColItem> items = Arrays.asList(new OperationColItem("confirm"), new OperationColItem("return"));
        // Packing the operation column for a row whose paystatus is B shows confirm and hides
        // return.
        grid.firePackageData(grid, view.getModel().getEntryRowEntity("entryentity", 0), items);
        assertEquals("true/false", items.get(0).isVisible() + "/" + items.get(1).isVisible());
        view.invokeOperation("batchdownload");
        // The zip name starts with project number P1 and ends with digits before .zip.
        assertTrue(view.getDownloadUrl().matches(".*P1_全部附件_\\d+\\.zip"), view.getDownloadUrl());
        // With the parent at status B, the operation column is hidden.
        assertFalse(paymentList("B", paid).isVisible("operation"));
    }

    private FormView invitePage(DynamicObject scene, String... notes) {
        // purdecision starts true on the parent, and the page must still hold it as true after the
        // batch.
        DynamicObject parent = save("src_invitesupplier", "project", project, "purdecision", true, "scene", scene);
        DynamicObject page = build("src_supplier_invite", "parentid", String.valueOf(project.getPkValue()),
                "ismultipackage", false);
        // Each note is also used as the row's supname, so only a row with an empty note names no
        // supplier.
        for (String note : notes) {
            row(page, "entrysupplier", "note", note, "isinvite", false, "supname", note);
        }
        return openChild("src_supplier_invite", store(page).getPkValue(),
                Host.openBill("src_invitesupplier", parent.getPkValue()), new SrcInviteSupplierAssEdit());
    }

    @Test
    void inviteBatchMarksTheSelectedRowsWithTheFirstNote() {
        FormView view = invitePage(null, "", "A", "B", "C");
        ((EntryGrid) view.getControl("entrysupplier")).selectRows(new int[] {0, 1, 2}, 0);

        // Rows 0 to 2 hold notes "", A and B. The batch marks all three as invited and writes A,
        // the first non-empty note, into each; C's row is unselected and stays as it was.
        view.invokeOperation("batchinvite");

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entrysupplier")) {
            rows.add(row.getString("isinvite") + "/" + row.getString("note"));
        }
        assertEquals(Arrays.asList("true/A", "true/A", "true/A", "false/C"), rows);
        assertTrue(view.getModel().getDataEntity().getBoolean("purdecision"));
    }

    @Test
    void inviteNeedsTwoRowsForABatchAndSavesOnlyRowsNamingASupplier() {
        // Only row 1 is selected, so batchnotinvite is refused; save then drops the row with an
        // empty supname and keeps X.
        FormView view = invitePage(null, "", "X");
        ((EntryGrid) view.getControl("entrysupplier")).selectRows(1);

        view.invokeOperation("batchnotinvite");
        assertEquals("请至少选择两条分录。", view.getLastMessage());
        view.invokeOperation("save");
        assertEquals(1, view.getModel().getEntryRowCount("entrysupplier"));
    }

    @Test
    void inviteSupplierPickerKeepsToTheScenesSuppliers() {
        DynamicObject inScene = save("bd_supplier", "name", "S1");
        save("bd_supplier", "name", "S2");
        DynamicObject scene = build("src_demandscene");
        row(scene, "entrysupplier", "supplier", inScene);
        // The scene lists only S1, so the picker filter on row 0 must pass S1 and exclude S2.
        FormView view = invitePage(store(scene), "");

        ListShowParameter picker = (ListShowParameter) ((BasedataEdit) view.getControl("supplier"))
                .fireBeforeF7Select(0).getFormShowParameter();

        assertEquals(ids(inScene), idsPassing("bd_supplier", picker.getListFilterParameter().getFilter()));
    }
}
