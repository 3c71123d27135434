/*
 * Exercises four list plug-ins through list views opened with Host: SrcMyTaskHandler on the
 * src_memberclarify task list, SrcScoreAnalyseList, SrcQuestionList and SrcPaymentList. Each test
 * starts from project P1 and a user saved with the USER id, saves the records it needs with
 * Fixture.save, opens a list and picks rows with ListFilterTest.select. It then invokes an
 * operation and checks the last message, the last shown form and its custom parameters, or the
 * reloaded record. Lists that a plug-in opens are reopened with Host.openList, and their rows are
 * compared through ListFilterTest.shown, so the show parameter's filter is checked as well as its
 * form id.
 */
package kd.scm.src.formplugin.list;

import static kd.scm.src.formplugin.Fixture.*;
import static kd.scm.src.formplugin.list.ListFilterTest.open;
import static kd.scm.src.formplugin.list.ListFilterTest.select;
import static kd.scm.src.formplugin.list.ListFilterTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/** The my-task, score analysis, question and payment list plug-ins. */
class ListTaskTest {

    /**
     * Project P1, which the tasks and most other records point to; it is saved again before each
     * test.
     */
    private DynamicObject project;
    /**
     * The bos_user saved with the fixture's USER id; tasks use it as bidder and the score task
     * uses it as scorer.
     */
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        // Runs before the saves, so each test starts from the same P1 project and user.
        reset();
        project = save("src_project", "billno", "P1");
        user = save("bos_user", "id", USER, "name", "me");
    }

    private DynamicObject task(String todo) {
        return save("src_memberclarify", "project", project, "bidder", user, "todotask", todo);
    }

    private ListView tasks(Object... selected) {
        ListView list = Host.openList("src_memberclarify", "todotask", new SrcMyTaskHandler());
        select(list, selected);
        return list;
    }

    /**
     * Reloads by primary key and entity name, so assertions see what an operation stored and not
     * the object the test saved earlier.
     */
    private static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    @Test
    void myTaskSignsInTheSelectedTaskOnceConfirmed() {
        DynamicObject task = task("signin,clarify");
        ListView list = tasks(task.getPkValue());

        // The first invoke only raises the confirmation, so it reports failure; answering Yes then
        // performs the sign-in.
        assertFalse(list.invokeOperation("signin").isSuccess());
        assertEquals("确认签到所选的1个任务吗？", list.getLastMessage());
        list.answerConfirm(MessageBoxResult.Yes);

        assertEquals("签到成功。", list.getLastMessage());
        assertEquals("B", load(task).getString("signstatus"));
        assertEquals("clarify", load(task).getString("todotask"));
    }

    @Test
    void myTaskOpensTheClarifyModalOrSaysWhyNot() {
        DynamicObject task = task("clarify");
        ListView list = tasks(task.getPkValue());
        list.invokeOperation("clarify");
        // The clarify form opens modally and gets the selected keys as a set under the custom
        // parameter id.
        FormShowParameter clarify = list.getLastShownForm();
        assertEquals("pds_benefitclarify", clarify.getFormId());
        assertEquals(ShowType.Modal, clarify.getOpenStyle().getShowType());
        assertEquals(Collections.singleton(task.getPkValue()), clarify.getCustomParam("id"));

        select(list, task("signin").getPkValue());
        list.invokeOperation("clarify");
        assertEquals("所选任务中没有需要您处理此操作的任务。", list.getLastMessage());
    }

    @Test
    void myTaskShowsOnlyTheRowButtonsStillToDo() {
        task("signin");
        ListView list = tasks();
        List<OperationColItem> items = Arrays.asList(new OperationColItem("signin"), new OperationColItem("terminate"));
        list.firePackageData(new ListOperationColumnDesc("taskhandleop"), list.getListRows().get(0), items);
        assertTrue(items.get(0).isVisible());
        assertFalse(items.get(1).isVisible());
    }

    @Test
    void myTaskResetsRoleUsersOfTheSelectedTasks() {
        ListView list = tasks();
        // With nothing selected, the operation stops at the message.
        list.invokeOperation("reupdate");
        assertEquals("请至少选择一个任务进行重置。", list.getLastMessage());

        // A second task of P1 carries the pds_bizrole numbered SYS001 and has the manager as
        // bidder; resetting the selected task copies that bidder into its bidder1 field.
        DynamicObject manager = save("bos_user", "name", "boss");
        save("src_memberclarify", "project", project, "bidder", manager,
                "bizrole", save("pds_bizrole", "number", "SYS001"));
        DynamicObject task = task("signin");
        select(list, task.getPkValue());
        list.invokeOperation("reupdate");
        assertEquals(manager.getPkValue(), load(task).getDynamicObject("bidder1").getPkValue());
    }

    @Test
    void myTaskOpensTheScoringAssistantAndTakesOverTheScoreStatus() {
        DynamicObject task = task("handle");
        // A score task of P1 with the user as scorer and bizstatus B; setscorestatus later copies
        // B onto the task's scorestatus.
        save("src_scoretask", "project", project, "scorer", user, "bizstatus", "B");
        ListView list = tasks(task.getPkValue());
        list.invokeOperation("handle");
        FormShowParameter assist = list.getLastShownForm();
        assertEquals("src_scoreassist", assist.getFormId());
        // The scoring assistant receives the project's primary key as its project parameter.
        assertEquals(project.getPkValue(), assist.getCustomParam("project"));

        assertTrue(list.invokeOperation("setscorestatus").isSuccess());
        assertEquals("B", load(task).getString("scorestatus"));
    }

    @Test
    void myTaskOpensTheDetailAndAnalysisLists() {
        // The task has no pending step, and encrypt still opens the detail list.
        DynamicObject task = task("");
        ListView list = tasks(task.getPkValue());
        list.invokeOperation("encrypt");
        ListShowParameter detail = (ListShowParameter) list.getLastShownForm();
        assertEquals("pds_encryptdetail", detail.getBillFormId());
        // A detail of another project is saved as well, so a list that shows only ofProject proves
        // it is filtered to the selected task's project.
        save("pds_encryptdetail", "project", save("src_project", "billno", "P2"));
        DynamicObject ofProject = save("pds_encryptdetail", "project", project);
        assertEquals(ids(ofProject), shown(Host.openList(detail, "id")));

        // With the selection cleared, aptitudeanalyse still opens a form and passes basetype "4".
        select(list);
        list.invokeOperation("aptitudeanalyse");
        assertEquals("4", list.getLastShownForm().getCustomParam("basetype"));
    }

    @Test
    void myTaskOpensTheProjectDetailListsWithoutASelection() {
        // No row is selected, yet both detail lists open with their bill form ids.
        ListView list = tasks();
        list.invokeOperation("encrypt");
        assertEquals("pds_encryptdetail", ((ListShowParameter) list.getLastShownForm()).getBillFormId());
        list.invokeOperation("bidopen");
        assertEquals("pds_bidopendetail", ((ListShowParameter) list.getLastShownForm()).getBillFormId());
    }

    @Test
    void myTaskHandsTheSelectedTasksBusinessTypesToTheScoreAnalysis() {
        DynamicObject task = task("");
        // Links a pds_biztype with paramvalue "4" to the task through src_member_biztype's
        // entryid; the analysis list that opens is reopened with SrcScoreAnalyseList, its caption
        // is checked, and its scoretask then opens src_aptitudeaudit.
        save("src_member_biztype", "entryid", task.getPkValue(), "biztype", save("pds_biztype", "paramvalue", "4"));
        ListView list = tasks(task.getPkValue());
        list.invokeOperation("scoreanalyse");
        ListView analysis = Host.openList((ListShowParameter) list.getLastShownForm(), "id", new SrcScoreAnalyseList());
        assertEquals("资质预审分析", analysis.getFormShowParameter().getCaption());
        analysis.invokeOperation("scoretask");
        assertEquals("src_aptitudeaudit", ((ListShowParameter) analysis.getLastShownForm()).getBillFormId());
    }

    @Test
    void scoreAnalyseShowsTheSupplierCodeOfHidingProjectsAndTheAptitudeCaption() {
        DynamicObject supplier = save("bd_supplier", "name", "Acme");
        // The first analysis row's project has ishidesupplier set, so its supplier column shows
        // the bid's code S-01; the second row, of P1, shows the supplier name Acme.
        DynamicObject hiding = save("src_project", "ishidesupplier", true);
        DynamicObject bid = save("src_bidbill", "suppliercode", "S-01", "supplier", supplier);
        save("src_scoreanalyse", "project", hiding, "billid", bid);
        save("src_scoreanalyse", "project", project, "billid", bid);

        // A parameter built by hand with basetype "4", opened with the three fields that the
        // supplier column is derived from in this test.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("src_scoreanalyse");
        parameter.setCustomParam("basetype", "4");
        ListView list = Host.openList(parameter, "project.ishidesupplier,billid.suppliercode,billid.supplier.name",
                new SrcScoreAnalyseList());

        assertEquals("资质预审分析", list.getFormShowParameter().getCaption());
        List<DynamicObject> rows = list.getListRows();
        assertEquals("S-01", rows.get(0).getString("supplier"));
        assertEquals("Acme", rows.get(1).getString("supplier"));
    }

    @Test
    void scoreAnalyseOpensTheTaskListOfThePickedProjectAndNeedsRowsToReturn() {
        DynamicObject row = save("src_scoreanalyse", "project", project);
        // Opened with basetype "7"; scoretask still opens src_aptitudeaudit.
        ListView list = open("src_scoreanalyse", "basetype", "7", new SrcScoreAnalyseList());
        select(list, row.getPkValue());
        list.invokeOperation("scoretask");
        ListShowParameter tasks = (ListShowParameter) list.getLastShownForm();
        assertEquals("src_aptitudeaudit", tasks.getBillFormId());
        // An audit with another billno sits next to one whose id equals the project's key, and
        // only the latter is shown, so the opened list is filtered on the picked project.
        save("src_aptitudeaudit", "billno", "other");
        DynamicObject audit = save("src_aptitudeaudit", "id", project.getPkValue());
        assertEquals(ids(audit), shown(Host.openList(tasks, "id")));

        // With the selection cleared, return fails with the prompt to pick records.
        select(list);
        assertFalse(list.invokeOperation("return").isSuccess());
        assertEquals("请选择待退回重评的记录。", list.getLastMessage());
    }

    @Test
    void scoreHelperOpensTheAssistOfTheOneProjectPickedAndKeepsNoProjectForLater() {
        DynamicObject row = save("src_scoreanalyse", "project", project);
        DynamicObject other = save("src_scoreanalyse", "project", save("src_project"));
        // Opened with no custom parameter.
        ListView list = open("src_scoreanalyse", null, null, new SrcScoreAnalyseList());
        select(list, row.getPkValue());
        list.invokeOperation("scorehelper");
        assertEquals(project.getPkValue(), list.getLastShownForm().getCustomParam("project"));

        // With two rows picked, the assistant still opens, but without a project parameter.
        select(list, row.getPkValue(), other.getPkValue());
        list.invokeOperation("scorehelper");
        assertEquals("src_scoreassist", list.getLastShownForm().getFormId());
        assertNull(list.getLastShownForm().getCustomParam("project"));
    }

    @Test
    void questionListOpensANewQueryWithTheSelectedQuestions() {
        // Only Q1 is saved with P1; the list shows Q1 alone, not Q2, which has no project.
        DynamicObject question = save("src_question", "billno", "Q1", "project", project);
        save("src_question", "billno", "Q2");
        ListView list = open("src_question", null, null, new SrcQuestionList());
        assertEquals(ids(question), shown(list));
        select(list, question.getPkValue());

        list.invokeOperation("query");

        // The query opens as a new bill and receives the selected keys as a list under billid.
        BillShowParameter query = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_query", query.getFormId());
        assertEquals(BillOperationStatus.ADDNEW, query.getBillStatus());
        assertEquals(Collections.singletonList(question.getPkValue()), query.getCustomParam("billid"));
        // On src_question_tool the same plug-in lists one row, Q3, which was saved with no
        // project.
        save("src_question_tool", "billno", "Q3");
        assertEquals(1, open("src_question_tool", null, null, new SrcQuestionList()).getListRows().size());
    }

    @Test
    void questionListRepliesOnlyToQuestionsNotYetReplied() {
        // replystatus C makes reply fail with a message naming billno Q1; the question with
        // replystatus A is used for the link below.
        DynamicObject replied = save("src_question", "billno", "Q1", "project", project, "replystatus", "C");
        DynamicObject open = save("src_question", "billno", "Q2", "project", project, "replystatus", "A");
        ListView list = open("src_question", null, null, new SrcQuestionList());
        select(list, replied.getPkValue());
        assertFalse(list.invokeOperation("reply").isSuccess());
        assertEquals("问题Q1已回复，不能再回复。", list.getLastMessage());

        select(list, open.getPkValue());
        // Clicking the project_billno link on row 0 is cancelled, and src_reply opens on the
        // selected question's key instead.
        assertTrue(list.fireBillListHyperLinkClick("project_billno", 0).isCancel());
        BillShowParameter reply = (BillShowParameter) list.getLastShownForm();
        assertEquals("src_reply", reply.getFormId());
        assertEquals(open.getPkValue(), reply.getPkId());
    }

    @Test
    void paymentListOpensTheHandlingDialogOfOnePaidPayment() {
        // The second payment has no project and is not shown.
        DynamicObject paid = save("src_payment", "project", project, "paystatus", "B");
        save("src_payment", "paystatus", "B");
        ListView list = open("src_payment", null, null, new SrcPaymentList());
        assertEquals(ids(paid), shown(list));
        select(list, paid.getPkValue());

        // confirm reports failure but opens src_paymenthandle with the operation key as opkey and
        // the payment's key as entryid.
        assertFalse(list.invokeOperation("confirm").isSuccess());

        FormShowParameter handle = list.getLastShownForm();
        assertEquals("src_paymenthandle", handle.getFormId());
        assertEquals("confirm", handle.getCustomParam("opkey"));
        assertEquals(paid.getPkValue(), handle.getCustomParam("entryid"));
    }

    @Test
    void paymentListHandlesOnePaymentInAFittingStatus() {
        DynamicObject unpaid = save("src_payment", "project", project, "paystatus", "A");
        DynamicObject paid = save("src_payment", "project", project, "paystatus", "B");
        ListView list = open("src_payment", null, null, new SrcPaymentList());
        List<OperationColItem> items = Arrays.asList(new OperationColItem("confirm"), new OperationColItem("exempt"));
        // For the payment with paystatus A, the confirm button is hidden and exempt stays visible.
        list.firePackageData(new ListOperationColumnDesc("taskhandleop"), load(unpaid), items);
        assertFalse(items.get(0).isVisible());
        assertTrue(items.get(1).isVisible());

        // With two rows selected, reject stops with the one-at-a-time message.
        select(list, unpaid.getPkValue(), paid.getPkValue());
        list.invokeOperation("reject");
        assertEquals("每次只能处理一笔业务，请选择一笔业务。", list.getLastMessage());
        // With the single payment in status A selected, reject opens no form.
        select(list, unpaid.getPkValue());
        list.invokeOperation("reject");
        assertTrue(list.getShownForms().isEmpty());
    }
}
