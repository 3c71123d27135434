/*
 * Tests the decision-stage plugins. The attachment component shows the decision's files with
 * preview links and copies them to the contract on submit, removing them again on unsubmit. The
 * supplier summary rejects an untaxed amount above the taxed amount and derives each row's order
 * share from the amounts. It also refuses submit while a co-signer has no files. The decision bill
 * opened in setUp serves as the parent of every child form.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CompDecisionTest {

    private DynamicObject decision;
    private BillView parent;

    @BeforeEach
    void setUp() {
        reset();
        decision = save("src_decision");
        parent = Host.openBill("src_decision", decision.getPkValue());
    }

    /**
     * Builds one attachment map. The uid fills the name, and a download path whose path parameter
     * is the uid, e.g. "a" gives "a.pdf" and "/download.do?path=a".
     */
    private static Map<String, Object> file(String uid) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", uid + ".pdf");
        file.put("url", "/download.do?path=" + uid);
        return file;
    }

    @Test
    void attachComponentShowsTheDecisionFilesAndCarriesThemToTheContract() {
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file("a"));
        files.add(file("b"));
        AttachmentServiceHelper.upload("src_decision", decision.getPkValue(), "attachmentpanel", files);
        // The contract is saved under the decision's own primary key, which is the key the submit
        // step copies the attachments to.
        save("src_contract", "id", decision.getPkValue());

        BillView view = openChild("src_decision_attach", null, parent, new SrcDecisionAttachEdit());

        List<Map<String, Object>> shown = view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData();
        assertEquals(2, shown.size());
        // The preview url keeps the path parameter of the download url, so file "a" previews at
        // "/preview.do?path=a".
        assertEquals("/preview.do?path=a", shown.get(0).get("previewurl"));
        // Submit copies both files to the contract and unsubmit removes them, so the contract's
        // count goes from 2 back to 0.
        view.invokeOperation("submit");
        assertEquals(2, AttachmentServiceHelper.getAttachments("src_contract", decision.getPkValue(),
                "attachmentpanel", false).size());
        view.invokeOperation("unsubmit");
        assertEquals(0, AttachmentServiceHelper.getAttachments("src_contract", decision.getPkValue(),
                "attachmentpanel", false).size());
    }

    @Test
    void supplierSummaryChecksAmountsComputesSharesAndRequiresSignerFiles() {
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        DynamicObject sum = build("src_decisionsum_sup", "sumtype", "2");
        DynamicObject row0 = row(sum, "entryentity", "supplier", s1, "contracttype", "2",
                "amount", BigDecimal.ZERO, "taxamount", BigDecimal.ZERO);
        // S3 is added as a co-signer of S1's row without any uploaded files; that is what makes
        // the final submit fail.
        row(row0, "subentryentity", "signsupplier", save("bd_supplier", "name", "S3"));
        row(sum, "entryentity", "supplier", s2, "contracttype", "1", "amount", BigDecimal.ZERO,
                "taxamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {sum});
        BillView view = openChild("src_decisionsum_sup", sum.getPkValue(), parent, new SrcDecisionsumSupEdit());

        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.getModel().setValue("taxamount", new BigDecimal(100), 0);
        // With taxamount 100, an untaxed amount of 120 breaks the rule untaxed ≤ taxed, so the
        // plugin shows the message and resets amount to zero.
        view.getModel().setValue("amount", new BigDecimal(120), 0);
        assertEquals("中标未税金额应小于等于中标含税金额。", view.getLastMessage());
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("amount", 0));
        view.getModel().setValue("amount", new BigDecimal(30), 0);
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.getModel().setValue("amount", new BigDecimal(70), 1);
        // Shares follow the untaxed amounts at scale 6: 30 / (30 + 70) × 100 = 30.000000 and 70 /
        // 100 × 100 = 70.000000.
        assertEquals(new BigDecimal("30.000000"), view.getModel().getValue("orderratio", 0));
        assertEquals(new BigDecimal("70.000000"), view.getModel().getValue("orderratio", 1));

        // The message names the winning supplier S1, whose co-signer row has no attachment.
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("中标供应商(S1),其他签约方未上传附件。", view.getLastMessage());
    }
}
