/*
 * Tests the compare and clarification edit plugins, using a nested plugin that records the key of
 * each operation a view completes. One compare test seeds two suppliers' score tasks and bid-open
 * rows under a package plus an unopened negotiation, then expects audit to be blocked and save to
 * write scores and ranks. Another checks the negotiation lookup before and after a negotiation
 * exists. The clarification test opens a child of a question bill and checks defaults, validation,
 * the question's status after save, field clearing and the parent's refresh on close.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class EditCompareTest {

    private DynamicObject project;

    /** Records the operations a view ran (a refresh among them). */
    static final class Operations extends AbstractFormPlugin {
        /**
         * Operation keys in completion order. The tests compare this list to check which
         * operations ran and in what order.
         */
        final List<String> done = new ArrayList<>();

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            done.add(args.getOperateKey());
        }
    }

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P1");
    }

    @Test
    void compareBlocksAuditWhileANegotiationIsUnopenedAndRanksManualScoresOnSave() {
        // A negotiation with isquotebidopen 0 is not yet opened, and this blocks the audit click
        // below.
        save("src_negotiatebill", "project", project, "isquotebidopen", "0");
        DynamicObject pack = save("src_package", "packagename", "K1");
        DynamicObject s1 = save("bd_supplier", "number", "S1");
        DynamicObject s2 = save("bd_supplier", "number", "S2");
        save("src_scoretask", "project", project.getPkValue(), "package", pack, "supplier", s1, "sumscore", 70);
        save("src_scoretask", "project", project.getPkValue(), "package", pack, "supplier", s2, "sumscore", 90);
        DynamicObject open1 = save("src_bidopensupplier", "billid", project.getPkValue(), "package", pack, "supplier", s1);
        save("src_bidopensupplier", "billid", project.getPkValue(), "package", pack, "supplier", s2);
        save("src_compare", "id", project.getPkValue(), "ismanualscore", true);
        Operations ops = new Operations();
        BillView view = Host.openBill("src_compare", project.getPkValue(), new SrcCompareEdit(), ops);

        view.getControl("tbmain").fireItemClick("bar_audit", "audit");
        assertEquals("该项目存在未议标开标的议价单,不允许提交。", view.getLastMessage());

        view.invokeOperation("save");
        DynamicObject ranked = QueryServiceHelper.queryOne("src_bidopensupplier", "sumscore,currentrank",
                new kd.bos.orm.query.QFilter("id", "=", open1.getPkValue()).toArray());
        assertEquals(0, new BigDecimal(70).compareTo(ranked.getBigDecimal("sumscore")));
        // S1 scored 70 and S2 scored 90, so S1's bid-open row gets sumscore 70 and rank 2.
        assertEquals(2, ranked.getInt("currentrank"));
        // The recorded order shows a refresh completing before the save itself.
        assertEquals(java.util.Arrays.asList("refresh", "save"), ops.done);
    }

    @Test
    void compareWithoutANegotiationSaysSoAndOpensItOtherwise() {
        save("src_compare", "id", project.getPkValue());
        BillView view = Host.openBill("src_compare", project.getPkValue(), new SrcCompareEdit());

        view.getControl("tbmain").fireItemClick("viewnegbill", "viewnegbill");
        // With no negotiation saved, the click shows a tip. Once one exists, the next click opens
        // it by key.
        assertEquals("请先添加议价单。", view.getLastMessage());
        DynamicObject neg = save("src_negotiatebill", "project", project, "isquotebidopen", "1");
        view.getControl("tbmain").fireItemClick("viewnegbill", "viewnegbill");
        assertEquals(neg.getPkValue(), ((BillShowParameter) view.getLastShownForm()).getPkId());
    }

    @Test
    void clarificationTakesItsQuestionsProjectAndMarksThemOnSaveAndRefreshesTheParentOnClose() {
        DynamicObject pack = save("src_package", "packagename", "K1");
        DynamicObject question = save("src_question", "project", project, "package", pack, "replystatus", "A");
        build("src_clarify", "project", project, "package", pack);
        Operations parentOps = new Operations();
        BillView parent = Host.openBill("src_question", question.getPkValue(), parentOps);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("src_clarify");
        parameter.setCustomParam("billid", question.getPkValue());
        FormView view = Host.open(parameter, parent, new SrcClarifyEdit());

        // The child takes project and package from the question passed as billid, without marking
        // the model changed.
        assertEquals(project.getPkValue(), view.getModel().getDataEntity().getLong("project"));
        assertEquals(pack.getPkValue(), view.getModel().getDataEntity().getLong("package"));
        assertFalse(view.getModel().getDataChanged());
        // Submitting without recipients fails. Saving succeeds and moves the question's reply
        // status from A to B.
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("请选择发放对象。", view.getLastMessage());
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("B", QueryServiceHelper.queryOne("src_question", "replystatus", null).getString("replystatus"));
        // Picking another project clears the package.
        view.getModel().setValue("project", save("src_project"));
        assertNull(view.getModel().getValue("package"));

        view.close();
        // Closing the child triggers exactly one refresh on the parent question bill.
        assertEquals(java.util.Collections.singletonList("refresh"), parentOps.done);
    }
}
