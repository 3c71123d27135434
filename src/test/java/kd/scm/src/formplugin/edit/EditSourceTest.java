/*
 * Tests the sourcing edit plugins for the question bill, supplier batch, source notice, source
 * plan and purchase-org change. Forms open through open, which sets the form id and custom
 * parameters before Host.open, or through Host.openBill for stored bills. The defaults helper adds
 * a plugin that sets field values on new data, for forms whose tested behaviour depends on those
 * starting values. Every test starts from a reset fixture and a project named "Proj", whose name
 * the notice template fills in.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.util.PdsCommonUtils;

/** The sourcing jobs of edit/ (part three): question, supplier batch, notice, plan and purchase org. */
class EditSourceTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "name", "Proj", "billstatus", "A", "openstatus", "1");
    }

    /**
     * Takes params as alternating key/value pairs, so keys must be Strings and an odd-length array
     * fails on the missing value.
     */
    private static FormView open(FormShowParameter parameter, String entity, IFormView parent, Object[] params,
            IFormPlugin... plugins) {
        parameter.setFormId(entity);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, parent, plugins);
    }

    /** The field defaults that the form's metadata gives a new bill. */
    private static IFormPlugin defaults(Object... values) {
        return new AbstractBillPlugIn() {
            @Override
            public void afterCreateNewData(EventObject e) {
                // The values are set between beginInit and endInit, the way the form loads its own
                // starting data, rather than as later edits.
                getModel().beginInit();
                for (int i = 0; i < values.length; i += 2) {
                    getModel().setValue((String) values[i], values[i + 1]);
                }
                getModel().endInit();
            }
        };
    }

    @Test
    void questionBillTakesProjectAndPackageOfItsQuestionsAndMarksThemOnSaveAndSubmit() {
        DynamicObject pack = save("src_packagef7", "project", project);
        DynamicObject q1 = save("src_question", "project", project, "package", pack, "replystatus", "A");
        DynamicObject q2 = save("src_question", "project", project, "package", pack, "replystatus", "A");
        save("src_query", "project", project, "package", pack);

        // The billid parameter lists the question ids. The new query bill takes its project and
        // package from those questions without marking the model changed.
        FormView view = open(new BillShowParameter(), "src_query", null,
                new Object[] {"billid", Arrays.asList(q1.getPkValue(), q2.getPkValue())}, new SrcQueryEdit());
        assertEquals(project.getPkValue(), view.getModel().getDataEntity().getDynamicObject("project").getPkValue());
        assertEquals(pack.getPkValue(), view.getModel().getDataEntity().getDynamicObject("package").getPkValue());
        assertFalse(view.getModel().getDataChanged());
        // Save moves the questions from status A to B, and submit moves them to C; the test checks
        // one question after each step.
        view.invokeOperation("save");
        assertEquals("B", status(q1));
        view.invokeOperation("submit");
        assertEquals("C", status(q2));
    }

    private static String status(DynamicObject question) {
        return BusinessDataServiceHelper.loadSingle(question.getPkValue(), "src_question").getString("replystatus");
    }

    @Test
    void questionBillWithoutProjectIsNotSaved() {
        // A stored query with a project exists, but a null id opens a new bill without one. Save
        // is refused and nothing is stored under the new bill's id.
        save("src_query", "project", project);
        BillView view = Host.openBill("src_query", null, new SrcQueryEdit());

        view.invokeOperation("save");

        assertEquals("请先选择寻源项目。", view.getLastMessage());
        assertNull(BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "src_query"));
    }

    private static List<Long> packages(IDataModel model, int row) {
        // The package field holds several values; ids maps them to their ids, and sorting makes
        // the check independent of stored order.
        return PdsCommonUtils.object2Set(ids(model.getValue("package", row))).stream().sorted()
                .collect(Collectors.toList());
    }

    private static Object ids(Object value) {
        // A multi-value field is a collection of rows whose fbasedataid is the linked id; any
        // other value is passed through unchanged.
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(row -> row.get("fbasedataid"))
                    .collect(Collectors.toList());
        }
        return value;
    }

    @Test
    void supplierBatchDefaultsPackagesAndReturnsItsRows() {
        DynamicObject k1 = save("src_packagef7", "project", project, "packagename", "b");
        DynamicObject k2 = save("src_packagef7", "project", project, "packagename", "a");
        FormView view = open(new FormShowParameter(), "src_supplierbatch", null, new Object[] {"project", project},
                new SrcSupplierBatchPlugin());
        IDataModel model = view.getModel();

        // Each new row defaults to every package of the project. Saving returns the two rows as
        // the form's return data.
        model.createNewEntryRow("entryentity");
        model.createNewEntryRow("entryentity");
        view.invokeOperation("save");

        List<Long> all = Arrays.asList((Long) k1.getPkValue(), (Long) k2.getPkValue());
        assertEquals(all, packages(model, 0));
        assertEquals(all, packages(model, 1));
        assertEquals(2, ((DynamicObjectCollection) view.getReturnData()).size());
    }

    @Test
    void sourceNoticeBuildsItsBodyFromTheTemplateAndKeepsTheEditorTextOnSave() {
        DynamicObject tpl = save("pds_noticetpl", "content", "Notice of ${name}", "biztype", "");
        BillView parent = Host.openBill("src_project", project.getPkValue());
        // With supscope "1" the supplier info panel stays hidden.
        FormView view = open(new BillShowParameter(), "src_sourcenotice", parent, new Object[0],
                defaults("supscope", "1", "biztype", "", "noticetpl", null, "srcbillid", 0L),
                new SrcSourceNoticeEdit());
        RichTextEditor editor = view.getControl("richtexteditorap");
        assertFalse(view.isVisible("pl_supinfo"));

        // The biz type is set before the template. Choosing the template then fills content with
        // "${name}" replaced by the project name, and the rich text editor shows the same text.
        view.getModel().setValue("biztype", "X");
        view.getModel().setValue("noticetpl", tpl);
        assertEquals("Notice of Proj", view.getModel().getValue("content"));
        assertEquals("Notice of Proj", editor.getText());
        // On save the editor's text is copied back into content, so an edit made only in the
        // editor is kept.
        editor.setText("edited");
        view.invokeOperation("save");

        assertEquals("edited", view.getModel().getValue("content"));
    }

    @Test
    void sourceNoticeNeedsABizTypeForTheTemplateAndFillsSupplierContacts() {
        DynamicObject supplier = build("bd_supplier", "name", "S");
        row(supplier, "entry_linkman", "contactperson", "Li", "phone", "123", "email", "li@x", "isdefault", true);
        store(supplier);
        // No parent, an empty biz type and supscope "2", which shows the supplier info panel.
        FormView view = open(new BillShowParameter(), "src_sourcenotice", null, new Object[0],
                defaults("supscope", "2", "biztype", ""), new SrcSourceNoticeEdit());

        // Fired for the header field (row -1); the picker is cancelled while biztype is empty, and
        // the message names the field by its key.
        BeforeF7SelectEvent f7 = ((BasedataEdit) view.getControl("noticetpl")).fireBeforeF7Select(-1);
        int row = view.getModel().createNewEntryRow("entryentity");
        // Choosing a supplier fills the row's contact, phone and email from the supplier's default
        // contact row.
        view.getModel().setValue("supplier", supplier, row);

        assertTrue(f7.isCancel());
        assertEquals("请先选择biztype。", view.getLastMessage());
        assertTrue(view.isVisible("pl_supinfo"));
        assertEquals(Arrays.asList("Li", "123", "li@x"), Arrays.asList(view.getModel().getValue("supcontacter", row),
                view.getModel().getValue("supphone", row), view.getModel().getValue("supemail", row)));
    }

    private FormView plan() {
        // Most plan tests run under a project bill; plan(null) checks the same rebuild with no
        // parent.
        return plan(Host.openBill("src_project", project.getPkValue()));
    }

    private FormView plan(IFormView parent) {
        DynamicObject scheme = build("src_planscheme");
        // The scheme holds items numbered SYS001, SYS002 and X. After the rebuild only the X row
        // is expected to remain.
        for (String number : Arrays.asList("SYS001", "SYS002", "X")) {
            row(scheme, "entryentity", "planitem", save("src_planitem", "number", number), "hours",
                    BigDecimal.ZERO, "srcbillid", 0L);
        }
        store(scheme);
        DynamicObject plan = build("src_sourceplan", "projectf7", project, "planscheme", null);
        // The stored plan has one blank row. Setting planscheme in the helper replaces it with
        // rows built from the scheme.
        row(plan, "entryentity", "planitem", null, "begindate", null, "enddate", null, "hours", null);
        store(plan);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(plan.getPkValue());
        FormView view = open(parameter, "src_sourceplan", parent, new Object[0], new SrcSourcePlanEdit());
        view.getModel().setValue("planscheme", scheme);
        return view;
    }

    @Test
    void sourcePlanRebuildsRowsFromTheSchemeAndRecalculatesTheEndDate() {
        FormView view = plan();
        IDataModel model = view.getModel();
        Date begin = new Date(1_000_000_000_000L);

        model.setValue("begindate", begin, 0);
        // Two hours on a row with a begin date give an end date of begin + 2 × 3,600,000 ms =
        // begin + 7,200,000 ms.
        model.setValue("hours", new BigDecimal("2"), 0);

        assertEquals(Arrays.asList("X"), model.getEntryEntity("entryentity").stream()
                .map(row -> row.getString("planitem.number")).collect(Collectors.toList()));
        assertEquals(new Date(begin.getTime() + 7_200_000L), model.getValue("enddate", 0));
        assertTrue(view.isEnabled("planitem", 0));
    }

    @Test
    void sourcePlanRebuildsRowsFromTheSchemeWithoutAParent() {
        assertEquals(Arrays.asList("X"), plan(null).getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("planitem.number")).collect(Collectors.toList()));
    }

    @Test
    void sourcePlanShowsNoLinkForARowWithoutSourceBill() {
        FormView view = plan();
        EntryGrid grid = view.getControl("entryentity");

        // Row 0 has srcbillid 0, so its planitem cell gets no link, and a click on it only brings
        // the message.
        boolean noLink = grid.firePackageData(grid, view.getModel().getEntryRowEntity("entryentity", 0), null)
                .getNoLinkKey().contains("planitem");
        grid.fireHyperLinkClick("planitem", 0);

        assertTrue(noLink);
        assertEquals("您只能查看已完成的单据。", view.getLastMessage());
    }

    @Test
    void purchaseOrgChangeOffersToRewriteTheEntryOrgs() {
        DynamicObject orgA = save("bos_org", "name", "A");
        DynamicObject orgB = save("bos_org", "name", "B");
        DynamicObject curr = save("bd_currency", "number", "CNY");
        save("bd_accountbook", "org", orgB, "basecurrency", curr);
        // org_tmp starts null and is filled from org when the bill opens. The entry row keeps org
        // A.
        DynamicObject apply = build("src_apply", "org", orgA, "org_tmp", null, "currency", null);
        row(apply, "entryentity", "entryorg", orgA, "reqsource11", "1");
        store(apply);
        BillView view = Host.openBill("src_apply", apply.getPkValue(), new SrcPurchaseOrgEdit());
        assertEquals(orgA, view.getModel().getValue("org_tmp"));

        // Choosing B for the header differs from the entry's org A, so a confirmation is asked
        // first. Yes sets org to B, the currency to B's base currency from its account book, and
        // every entry org to B.
        view.getModel().setValue("org_tmp", orgB);
        assertEquals("分录采购组织与表头采购组织不一致，是否将分录的采购组织全部切换为表头采购组织？", view.getLastMessage());
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(orgB.getPkValue(), view.getModel().getDataEntity().getDynamicObject("org").getPkValue());
        assertEquals(curr.getPkValue(), PdsCommonUtils.object2Long(view.getModel().getValue("currency")));
        assertEquals(orgB.getPkValue(), view.getModel().getEntryRowEntity("entryentity", 0)
                .getDynamicObject("entryorg").getPkValue());
    }

    @Test
    void purchaseOrgIsRequiredOnSave() {
        // With both org fields empty, save fails and names the required organization.
        DynamicObject apply = save("src_apply", "org", null, "org_tmp", null);
        BillView view = Host.openBill("src_apply", apply.getPkValue(), new SrcPurchaseOrgEdit());

        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("请填写采购组织/需求组织。", view.getLastMessage());
    }
}
