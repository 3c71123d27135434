/*
 * Drives SrcPurListNegEdit on a src_negotiate_purlist child page opened over a parent bill,
 * through its createnegbill and addnegbill operations. It checks the src_negotiatebill records and
 * the src_purlistf7 rows that result. setUp saves project P1, supplier S1, purchase lines l1 and
 * l2 and a turn-1 quote of each, and page builds and stores negotiation data showing both quotes,
 * opens it under the parent's view and selects both rows. Tests vary an existing main bill's
 * bizstatus and deadline, a submitted project change, the project's negotiation scheme or a newer
 * quote turn. They assert on the bill count, the rows attached by parentid, and the messages and
 * details left on the view.
 */
package kd.scm.src.formplugin.negotiate;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.src.formplugin.edit.SrcPurListNegEdit;

/** The negotiation stages as the purchase-list negotiation page runs them through SrcNegotiateFacade. */
class NegotiateTest {

    /**
     * Owner of every quote and negotiation record, and the usual parent bill of the page.
     */
    private DynamicObject project;
    private DynamicObject s1;
    /**
     * Purchase lines with seq 1 and 2; page shows one quote of each as rows 0 and 1.
     */
    private DynamicObject l1;
    private DynamicObject l2;
    /**
     * The turn-1 quote of l1, kept so a test can mark it as no longer newest.
     */
    private DynamicObject q1;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P1");
        s1 = save("bd_supplier", "name", "S1");
        l1 = save("src_purlist", "seq", 1);
        l2 = save("src_purlist", "seq", 2);
        q1 = quote(l1, "1");
        quote(l2, "1");
    }

    /**
     * Saves a quote of the line from S1 for P1 with billtype "2", isnew "1" and isbizitem "0" at
     * the given turn.
     */
    private DynamicObject quote(DynamicObject purlist, String turns) {
        return save("src_purlistf7", "project", project, "purlist", purlist, "supplier", s1, "billtype", "2",
                "isnew", "1", "turns", turns, "isbizitem", "0");
    }

    /** The negotiation page of the parent bill, showing the first quotes of l1 and l2, both selected. */
    private FormView page(DynamicObject parent) {
        // parentid holds the parent bill's key; the grid rows carry materialnane M1 and M2, and
        // the scheme detail message later names a row by it.
        DynamicObject data = build("src_negotiate_purlist", "projectf7", project, "parentid", parent.getPkValue());
        row(data, "entryentity", "purlist", l1, "supplier", s1, "turns", "1", "materialnane", "M1");
        row(data, "entryentity", "purlist", l2, "supplier", s1, "turns", "1", "materialnane", "M2");
        store(data);
        FormView parentView = Host.openBill(parent.getDataEntityType().getName(), parent.getPkValue());
        FormView view = openChild("src_negotiate_purlist", data.getPkValue(), parentView, new SrcPurListNegEdit());
        // Selects rows 0 and 1 with row 0 focused, so operations act on both quotes unless a test
        // clears the selection.
        view.<EntryGrid>getControl("entryentity").selectRows(new int[] {0, 1}, 0);
        return view;
    }

    /**
     * Loads every src_negotiatebill, with no filter, reading turns and isreplenish.
     */
    private static DynamicObject[] negBills() {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("src_negotiatebill", "id,turns,isreplenish",
                null);
    }

    /**
     * Counts src_purlistf7 rows whose parentid equals the bill's key as a string, that is, the
     * quotes attached to that bill.
     */
    private static int negRows(Object billId) {
        return QueryServiceHelper.query("src_purlistf7", "id",
                new QFilter("parentid", "=", String.valueOf(billId)).toArray()).size();
    }

    @Test
    void createNegBillMakesTheMainBillWithTheSelectedQuotesAndOpensIt() {
        FormView view = page(project);

        view.invokeOperation("createnegbill");

        // One main bill with isreplenish "0" holds both selected quotes; it is opened and its key
        // is cached under billid.
        DynamicObject[] bills = negBills();
        assertEquals(1, bills.length);
        assertEquals("0", bills[0].getString("isreplenish"));
        assertEquals(2, negRows(bills[0].getPkValue()));
        assertEquals("src_negotiatebill", view.getLastShownForm().getFormId());
        assertEquals(bills[0].getPkValue(), ((BillShowParameter) view.getLastShownForm()).getPkId());
        assertEquals(String.valueOf(bills[0].getPkValue()), view.getPageCache().get("billid"));
    }

    @Test
    void addNegBillOnAnAuditedMainBillMakesAFollowUpBillAndOnAnOpenOneAppends() {
        // An existing turn-1 main bill with bizstatus C: adding makes a follow-up bill with
        // isreplenish "1" at turn "2" holding both quotes, and leaves the main bill with no rows.
        DynamicObject main = save("src_negotiatebill", "project", project, "isreplenish", "0", "turns", "1",
                "bizstatus", "C");
        FormView view = page(project);

        view.invokeOperation("addnegbill");

        assertEquals("添加议价成功", view.getLastMessage());
        DynamicObject followUp = Arrays.stream(negBills()).filter(b -> "1".equals(b.getString("isreplenish")))
                .findFirst().get();
        assertEquals("2", followUp.getString("turns"));
        assertEquals(2, negRows(followUp.getPkValue()));
        assertEquals(0, negRows(main.getPkValue()));

        // Back at bizstatus A, adding from a new page appends both quotes to the main bill and
        // makes no further bill, so the count stays two.
        main.set("bizstatus", "A");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {main});
        page(project).invokeOperation("addnegbill");
        assertEquals(2, negBills().length);
        assertEquals(2, negRows(main.getPkValue()));
    }

    @Test
    void addNegBillOnAnOpenMainBillPastItsDeadlineMakesAFollowUpBill() {
        // bizstatus A but a deadline at epoch zero, already past: adding makes a second bill, and
        // the main bill gets no rows.
        DynamicObject main = save("src_negotiatebill", "project", project, "isreplenish", "0", "turns", "1",
                "bizstatus", "A", "deadline", new Date(0L));

        page(project).invokeOperation("addnegbill");

        assertEquals(2, negBills().length);
        assertEquals(0, negRows(main.getPkValue()));
    }

    @Test
    void addNegBillWithNoSelectedQuoteFailsWithTheReason() {
        FormView view = page(project);
        // Empty selection and no focused row.
        view.<EntryGrid>getControl("entryentity").selectRows(new int[0], -1);

        view.invokeOperation("addnegbill");

        // The failure comes before any bill is made or billid is cached.
        assertEquals("请选择需要议价的报价。", view.getLastMessage());
        assertEquals(0, negBills().length);
        assertFalse(view.getPageCache().getAll().containsKey("billid"));
    }

    @Test
    void aSubmittedProjectChangeBlocksTheNegotiationOfABillUnderTheProject() {
        // A bid change on template SYS119 with billstatus A does not block adding on a
        // tnd_quotebill page of P1; once it is saved with billstatus B, adding fails with a
        // summary message and the reason as the first detail.
        DynamicObject tpl = save("src_bidchangetpl", "number", "SYS119");
        DynamicObject change = save("src_bidchange", "project", project, "template", tpl, "billstatus", "A");
        DynamicObject quoteBill = save("tnd_quotebill", "project", project);
        assertTrue(page(quoteBill).invokeOperation("addnegbill").isSuccess());

        change.set("billstatus", "B");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {change});
        FormView view = page(quoteBill);

        assertFalse(view.invokeOperation("addnegbill").isSuccess());
        assertEquals("添加议价失败", view.getLastMessage());
        assertEquals("存在提交中的议价管控方案变更，不允许进行此操作。", view.getMessageDetails().get(0));
    }

    @Test
    void negSchemeOfTypeTwoBlocksRowsThatReachedTheAllowedTurns() {
        // A type "2" scheme with count 1 set on the project's base record; the billtype "4" turn-2
        // row of l2 gives a negotiated count of 1, equal to the allowed 1, so the detail names row
        // 2 (M2) under the scheme name and no bill is made.
        DynamicObject scheme = save("src_negscheme", "name", "N", "negotiatetype", "2", "count", 1);
        save("src_project_base", "id", project.getPkValue(), "negscheme", scheme);
        save("src_purlistf7", "project", project, "purlist", l2, "supplier", s1, "billtype", "4", "turns", "2");
        FormView view = page(project);

        assertFalse(view.invokeOperation("addnegbill").isSuccess());

        assertEquals("N\n第2行（M2）：已议价次数(1)大于等于允许议价次数(1)，请勿添加到议价单。\n",
                view.getMessageDetails().get(0));
        assertEquals(0, negBills().length);
    }

    @Test
    void negSchemeTypeAndBizNodeDecideBeforeTheTurns() {
        // Type "1" refuses outright, naming the scheme.
        DynamicObject scheme = save("src_negscheme", "name", "N", "negotiatetype", "1");
        save("src_project_base", "id", project.getPkValue(), "negscheme", scheme);
        FormView view = page(project);
        view.invokeOperation("addnegbill");
        assertEquals("N 不允许议价。", view.getMessageDetails().get(0));

        // Type "3" with biznode listing only the src_decision node still lets the project page
        // add; after switching to type "2" with the same node list, the project page is refused
        // because its node is not listed.
        save("pds_biznode", "bizobject", "src_project");
        DynamicObject other = save("pds_biznode", "bizobject", "src_decision");
        scheme.set("negotiatetype", "3");
        scheme.set("biznode", Arrays.asList(other));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});
        assertTrue(page(project).invokeOperation("addnegbill").isSuccess());

        scheme.set("negotiatetype", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});
        view = page(project);
        view.invokeOperation("addnegbill");
        assertEquals("N 没有包含当前业务节点，不允许发起议价。", view.getMessageDetails().get(0));
    }

    @Test
    void aNewerQuoteTurnBlocksUnlessTheProjectAllowsAdding() {
        FormView view = page(project);
        // q1 is marked not newest and a turn-2 quote of l1 is saved after the page was built, so
        // adding on the old page fails; once the project's isadd is set, a new page succeeds.
        q1.set("isnew", "0");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {q1});
        quote(l1, "2");

        assertFalse(view.invokeOperation("addnegbill").isSuccess());
        assertEquals("存在最新报价信息，请刷新单据后重试。", view.getMessageDetails().get(0));

        project.set("isadd", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        assertTrue(page(project).invokeOperation("addnegbill").isSuccess());
    }
}
