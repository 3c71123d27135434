/*
 * Exercises the aptitude-audit edit plugins against a flow configuration and a sourcing project
 * that every test shares and that setUp rebuilds. The open helper saves an aptitude-audit bill
 * that reuses the project's key and carries the flow and a tender type, then opens it with the
 * plugin under test. The tests read back defaulted fields, enabled states, messages and persisted
 * records to check how each plugin responds to the tender type, the flow's flags and related
 * records.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class EditAptitudeTest {

    /**
     * Shared by the tests. Flags set on it and saved before open change how the opened bill is
     * defaulted and locked.
     */
    private DynamicObject flow;
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        flow = save("pds_flowconfig", "number", "F1");
        project = save("src_project", "srctype", flow);
    }

    private BillView open(String tenderType, Object plugin) {
        // The audit bill takes the project's primary key as its own id, so opening it by that key
        // finds this record.
        save("src_aptitudeaudit", "id", project.getPkValue(), "srctype", flow, "tendertype", tenderType);
        return Host.openBill("src_aptitudeaudit", project.getPkValue(), (kd.bos.form.plugin.IFormPlugin) plugin);
    }

    @Test
    void auditDefaultsFromTenderTypeAndNotifiesMembers() {
        save("src_memberclarify", "project", project.getPkValue(), "bidder", USER);
        BillView view = open("1", new SrcAptitudeAuditEdit());

        assertEquals("2", view.getModel().getValue("suppliertype"));
        assertEquals("1", view.getModel().getValue("aptitudetype"));
        assertFalse(view.getModel().getDataEntity().getString("bizstatus").isEmpty());
        assertTrue(view.getModel().getDataChanged());

        // One clarification member was saved above, so confirming with Yes reports one notified
        // member and flags that record as notified.
        view.getControl("tbmain").fireItemClick("notify", "notify");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("已通知1位成员进行利益关系澄清。", view.getLastMessage());
        assertTrue(QueryServiceHelper.queryOne("src_memberclarify", "isnotify", null).getBoolean("isnotify"));
    }

    @Test
    void supplierOpeningLocksSupplierTypeThreeAndReplyAuditLocksOnceTasksExist() {
        flow.set("isopenbysupplier", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {flow});
        BillView view = open("1", new SrcAptitudeAuditEdit());
        assertEquals("3", view.getModel().getValue("suppliertype"));
        assertFalse(view.isEnabled("suppliertype"));

        // The second open uses tender type 2 with supplier reply enabled and an aptitude task
        // present, and expects an empty supplier type and a locked aptitude type.
        flow.set("isSupplierReplyAptitude", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {flow});
        save("src_aptitudetask", "project", project.getPkValue());
        view = open("2", new SrcAptitudeAuditEdit());
        assertNull(view.getModel().getValue("suppliertype"));
        assertFalse(view.isEnabled("aptitudetype"));
    }

    @Test
    void secondAuditSwapsTenderTypeAndOpensTheAssistantWithBaseTypeSeven() {
        // SrcAptitudeAuditEdit2 with tender type 2 yields supplier type 1. By contrast,
        // SrcAptitudeAuditEdit with tender type 1 yields 2.
        BillView view = open("2", new SrcAptitudeAuditEdit2());
        assertEquals("1", view.getModel().getValue("suppliertype"));
        assertEquals("1", view.getModel().getValue("aptitudetype"));

        view.invokeOperation("aptitudehelper");
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("src_scoreassist", shown.getFormId());
        Map<String, Object> params = shown.getCustomParams();
        assertEquals("7", params.get("basetype"));
        assertEquals(project.getPkValue(), params.get("project"));
    }
}
