/*
 * Runs the add-supplier flow from a decision bill and from a negotiation bill through one shared
 * check. The parent's addsupplier operation shows a dialog, which is then opened with
 * SrcAddSupplierEdit. Suppliers are picked per package row. Confirm is expected to save one
 * invitation per supplier-package pair, refresh the parent and close.
 */
package kd.scm.src.formplugin.edit;

import static java.util.Collections.singleton;
import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.formplugin.comp.SrcAddSupplierEdit;

/** The add-supplier dialog opened from a decision or a negotiation bill: its confirm invites the picked suppliers. */
class EditAddSupplierTest {

    private DynamicObject project;
    private DynamicObject k1;
    private DynamicObject k2;
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject s3;
    /**
     * The recorder passed to openBill; its done list holds the parent's operation keys in order.
     */
    private final EditCompareTest.Operations ops = new EditCompareTest.Operations();

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "managetype", "2");
        k1 = save("src_package", "name", "K1");
        k2 = save("src_package", "name", "K2");
        // Three packages linked to the project in order K1, K2, K3; K3 gets no supplier and must
        // add no invitation.
        for (DynamicObject pack : new DynamicObject[] {k1, k2, save("src_package", "name", "K3")}) {
            save("src_packagef7", "project", project, "package", pack);
        }
        s1 = save("bd_supplier", "name", "S1");
        s2 = save("bd_supplier", "name", "S2");
        s3 = save("bd_supplier", "name", "S3");
    }

    /** Picks S1 on the first package, S2 and S3 on the second, none on the third, confirms, and checks the result. */
    private void addSuppliersFrom(BillView bill) {
        bill.invokeOperation("addsupplier");
        FormView dialog = Host.open(bill.getLastShownForm(), bill, new SrcAddSupplierEdit());
        // addsupplier set to "2" before filling rows; row 0 then takes suppliers for K1 and row 1
        // for K2.
        dialog.getModel().setValue("addsupplier", "2");
        dialog.getModel().setValue("supplier", new Object[] {s1.getPkValue()}, 0);
        dialog.getModel().setValue("supplier", new Object[] {s2.getPkValue(), s3.getPkValue()}, 1);

        assertTrue(dialog.invokeOperation("confirm").isSuccess());

        long projectId = project.getLong("id");
        assertEquals(singleton(k1.getPkValue()), SupplierUtil.getInvitePackageIds(projectId, s1.getLong("id")));
        assertEquals(singleton(k2.getPkValue()), SupplierUtil.getInvitePackageIds(projectId, s2.getLong("id")));
        assertEquals(singleton(k2.getPkValue()), SupplierUtil.getInvitePackageIds(projectId, s3.getLong("id")));
        // Three invitations in total: S1 on K1, S2 and S3 on K2, none on K3.
        assertEquals(3, QueryServiceHelper.query(SupplierUtil.INVITE_ENTITY, "id", null).size());
        assertEquals(Arrays.asList("addsupplier", "refresh"), ops.done);
        assertTrue(dialog.isClosed());
    }

    @Test
    void decisionAddsSuppliersByPackageThenRefreshesAndCloses() {
        // The decision is stored under the project's id with billstatus "A" and opened by that id.
        save("src_decision", "id", project.getPkValue(), "billstatus", "A");
        addSuppliersFrom(Host.openBill("src_decision", project.getPkValue(), new SrcDecisionEdit(), ops));
    }

    @Test
    void negotiationAddsSuppliersByPackageThenRefreshesAndCloses() {
        // The negotiation points at the project and has turns "2".
        DynamicObject neg = save("src_negotiatebill", "project", project, "turns", "2");
        addSuppliersFrom(Host.openBill("src_negotiatebill", neg.getPkValue(), new SrcNegotiateBillEdit(), ops));
    }
}
