/*
 * Drives the project-side edit plugins through host form views and checks only what they leave
 * behind: copied scheme rows, filled change pages, messages, shown forms, stored rows and values
 * passed between parent and child views. Every test starts from reset() and a freshly saved
 * src_project numbered P100 in bill status A. Most tests open a parent bill with Host.openBill,
 * attach a child page and the plugin under test with openChild, then set values or fire
 * operations. Results are read from the child or parent model, getLastMessage, getLastShownForm,
 * the page cache, or stored rows fetched through QueryServiceHelper.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class EditProjectTest {

    /**
     * Saved project, rebuilt before each test; its billno P100 becomes part of the copied scheme
     * number, and its pk is the id that the fee config, compare config and projectf7 records
     * reuse.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        // reset() runs before the project is saved, so each test starts from the fixture's initial
        // state and then adds its own rows.
        reset();
        project = save("src_project", "billno", "P100", "billstatus", "A");
    }

    /**
     * Bare show parameter carrying only a form id, for pages opened directly with Host.open rather
     * than as the child of a bill.
     */
    private static FormShowParameter formOf(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /**
     * The handler is run twice on the same selected row to show that it copies only once. The
     * copy's number is the scheme number and the project billno joined by an underscore (S01 and
     * P100 give S01_P100). The copy keeps the name and entry item, has issyspreset 0 while the
     * preset original keeps 1, is written back to the row's proscheme, and is opened as
     * src_scheme2 in EDIT status.
     */
    @Test
    void projectSchemeHandlerCopiesTheStandardSchemeOnceAndOpensIt() {
        // build is used instead of save because an entry row must be added before the scheme is
        // stored.
        DynamicObject std = build("src_scheme", "number", "S01", "issyspreset", "1", "name", "std");
        row(std, "entryentity", "item", "price");
        DynamicObject scheme = store(std);
        FormView config = openChild("src_bidopen_config", null, Host.openBill("src_project", project.getPkValue()));
        config.getModel().createNewEntryRow("entryentity");
        config.getModel().setValue("scheme", scheme, 0);
        config.getModel().setValue("entrystatus", "A", 0);
        ((EntryGrid) config.getControl("entryentity")).selectRows(0);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(config);

        ExtPluginFactory.executeExtplugin("SrcProjectSchemeHandler", context, true);
        // The second run must find the existing copy, otherwise the count of one asserted below
        // fails.
        ExtPluginFactory.executeExtplugin("SrcProjectSchemeHandler", context, true);

        // Copies are looked up by the derived number S01_P100, not by id.
        DynamicObject[] copies = QueryServiceHelper.query("src_scheme", "id,name,issyspreset,entryentity.item",
                new QFilter("number", "=", "S01_P100").toArray()).toArray(new DynamicObject[0]);
        assertEquals(1, copies.length);
        assertEquals("std/0/price", copies[0].getString("name") + "/" + copies[0].getString("issyspreset") + "/"
                + copies[0].getString("entryentity.item"));
        assertEquals("1", QueryServiceHelper.queryOne("src_scheme", "issyspreset",
                new QFilter("id", "=", scheme.getPkValue()).toArray()).getString("issyspreset"));
        assertEquals(copies[0].get("id"), config.getModel().getEntryRowEntity("entryentity", 0).getLong("proscheme"));
        BillShowParameter shown = (BillShowParameter) config.getLastShownForm();
        assertEquals("src_scheme2/" + copies[0].get("id") + "/EDIT",
                shown.getFormId() + "/" + shown.getPkId() + "/" + shown.getBillStatus());
    }

    /**
     * Walks the handler's guard checks in order: a project with an empty billno gets the
     * unsaved-project message, a saved project with no selected row gets the select-a-row message,
     * and a selected row with no scheme gets the choose-a-scheme message; none of the three opens
     * a form.
     */
    @Test
    void projectSchemeHandlerTellsWhatIsMissing() {
        DynamicObject unsaved = save("src_project", "billno", "");
        FormView config = openChild("src_bidopen_config", null, Host.openBill("src_project", unsaved.getPkValue()));
        ExtPluginContext context = new ExtPluginContext();
        context.setView(config);
        ExtPluginFactory.executeExtplugin("SrcProjectSchemeHandler", context, true);
        assertEquals("该项目未保存，请先保存后，再维护项目评标方案。", config.getLastMessage());

        // The config page is reopened on the saved project, and the same context is pointed at the
        // new view through setView.
        config = openChild("src_bidopen_config", null, Host.openBill("src_project", project.getPkValue()));
        config.getModel().createNewEntryRow("entryentity");
        context.setView(config);
        ExtPluginFactory.executeExtplugin("SrcProjectSchemeHandler", context, true);
        assertEquals("请选择分录行，再维护项目评标方案。", config.getLastMessage());
        ((EntryGrid) config.getControl("entryentity")).selectRows(0);
        ExtPluginFactory.executeExtplugin("SrcProjectSchemeHandler", context, true);
        assertEquals("请选择评标方案，再维护项目评标方案。", config.getLastMessage());
        assertTrue(config.getShownForms().isEmpty());
    }

    /**
     * SrcFeeConfigChgEdit fills the fee-config change page from the src_paymanage_cfg that shares
     * the project's id. The remark lists way, item, currency, deposit and document fee, with
     * amounts shown to two decimals (100 becomes 100.00, 50 becomes 50.00). Each package row is
     * copied with seq starting at 1 and its fee amount (BigDecimal.TEN reads back as 10).
     */
    @Test
    void feeConfigChangeTakesTheProjectsFeeConfig() {
        DynamicObject way = save("bd_feeway", "number", "C020702", "name", "统一收费");
        DynamicObject item = save("bd_feeitem", "id", 775220440363722752L, "name", "保证金及标书费");
        DynamicObject currency = save("bd_currency", "name", "人民币");
        DynamicObject pack = save("src_package", "name", "A");
        // The config's id is set to the project's pk, because that shared id links the config to
        // the project.
        DynamicObject cfg = build("src_paymanage_cfg", "id", project.getPkValue(), "feeway", way, "feeitem", item,
                "currency", currency, "feeamount", new BigDecimal("100"), "docamount", new BigDecimal("50"));
        row(cfg, "entrypackage", "package", pack, "packfeeitem", item, "packfeeamount", BigDecimal.TEN);
        store(cfg);
        // The change bill refers to the project; the child page reaches the config only through
        // this reference.
        DynamicObject change = save("src_projectchange", "project", project);

        FormView view = openChild("src_feeconfigchg", null, Host.openBill("src_projectchange", change.getPkValue()),
                new SrcFeeConfigChgEdit());

        assertEquals("收费方式：统一收费，收费项：保证金及标书费，币别：人民币，投标保证金：100.00，标书费：50.00",
                view.getModel().getValue("remark"));
        assertEquals(1, view.getModel().getEntryRowCount("entrypackage"));
        DynamicObject row = view.getModel().getEntryRowEntity("entrypackage", 0);
        assertEquals(pack.getPkValue() + "/1/10", row.getString("package") + "/" + row.getString("seq") + "/"
                + row.getString("packfeeamount"));
    }

    /**
     * Values come from two records keyed by the project's id: bidname and taxtype from
     * src_projectf7, and negotiaterule, topsupplier and negscheme from src_compare_config. They
     * are joined with slashes so that one assertion checks four fields.
     */
    @Test
    void projectInfoChangeTakesProjectAndNegotiationValues() {
        DynamicObject negScheme = save("src_negscheme", "number", "N1");
        save("src_projectf7", "id", project.getPkValue(), "bidname", "Pumps", "taxtype", "1");
        save("src_compare_config", "id", project.getPkValue(), "negscheme", negScheme, "negotiaterule", "2",
                "topsupplier", 3);
        DynamicObject change = save("src_projectchange", "project", project);

        FormView view = openChild("src_projectinfochg", null, Host.openBill("src_projectchange", change.getPkValue()),
                new SrcProjectInfoChgEdit());

        assertEquals("Pumps/1/2/3", view.getModel().getValue("bidname") + "/" + view.getModel().getValue("taxtype")
                + "/" + view.getModel().getValue("negotiaterule") + "/" + view.getModel().getValue("topsupplier"));
        assertEquals(negScheme.getPkValue(), view.getModel().getDataEntity().getDynamicObject("negscheme").getPkValue());
    }

    /**
     * Choosing negotiation rule 2 makes newtopsupplier mandatory. Submit then fails with the
     * empty-top-suppliers message until a value (2) is set, after which it succeeds.
     */
    @Test
    void projectInfoChangeNeedsTopSuppliersUnderRuleTwo() {
        // A src_projectf7 record carrying only the project's id gives the page a record to load,
        // with no values in it.
        save("src_projectf7", "id", project.getPkValue());
        DynamicObject change = save("src_projectchange", "project", project);
        FormView view = openChild("src_projectinfochg", null, Host.openBill("src_projectchange", change.getPkValue()),
                new SrcProjectInfoChgEdit());

        view.getModel().setValue("newnegotiaterule", "2");

        assertTrue(((kd.bos.form.field.FieldEdit) view.getControl("newtopsupplier")).isMustInput());
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("前几名供应商不允许为空。", view.getLastMessage());
        view.getModel().setValue("newtopsupplier", 2);
        assertTrue(view.invokeOperation("submit").isSuccess());
    }

    /**
     * Only the project's purchase-list rows with billtype 1 that are not business items (isbizitem
     * 0) are copied, so two of the four saved rows appear. Changing qty on row 0 sets its
     * ischanged to 1, and clearing its name does not stick (it still reads Pump). Row 1, which was
     * not edited, keeps an empty ischanged. Deleting a copied row is refused with a message, and
     * the row count stays at 2.
     */
    @Test
    void materialChangeCopiesTheProjectsItemsAndFlagsEdits() {
        DynamicObject material = save("bd_material", "number", "M1");
        save("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "0", "material", material,
                "materialnane", "Pump", "qty", BigDecimal.ONE);
        save("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "0", "materialnane", "Valve");
        save("src_purlistf7", "project", project, "billtype", "2", "isbizitem", "0", "isnew", "0");
        save("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "1");
        DynamicObject change = save("src_bidchange", "project", project);
        FormView view = openChild("src_materialchg", null, Host.openBill("src_bidchange", change.getPkValue()),
                new SrcMaterialchgEdit());

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(project.getPkValue(), view.getModel().getValue("projectid"));
        view.getModel().setValue("qty", new BigDecimal("2"), 0);
        view.getModel().setValue("materialnane", "", 0);
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("1/Pump", row.getString("ischanged") + "/" + row.getString("materialnane"));
        assertEquals("", view.getModel().getEntryRowEntity("entryentity", 1).getString("ischanged"));
        view.getModel().deleteEntryRow("entryentity", 1);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("只有当前新增的分录才允许删除。", view.getLastMessage());
    }

    /**
     * The project id passed as a custom parameter fills the project field. After save, there is
     * one entry row, and the scorepara 0 set before saving reads back as 1, with scoreformula 2
     * and matchfield 01:project.
     */
    @Test
    void patternTakesTheProjectAndDefaultsTheFormulaOnSave() {
        build("src_pattern", "project", project); // the form's project field refers to src_project
        FormShowParameter parameter = formOf("src_pattern");
        parameter.setCustomParam("project", project.getPkValue());
        // The page is opened without a parent view, so the plugin can find the project only
        // through the custom parameter.
        FormView view = Host.open(parameter, null, new SrcPatternEdit());
        view.getModel().setValue("scorepara", 0);

        view.invokeOperation("save");

        assertEquals(project.getPkValue(), ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("1/2/01:project", view.getModel().getDataEntity().getString("scorepara") + "/"
                + view.getModel().getValue("scoreformula") + "/" + view.getModel().getValue("matchfield"));
    }

    /**
     * With no project given, discardtype 2 changes the suppliernum2 caption to the fixed-ratio
     * text, and ranktype 4 leaves scoreformula with one item, whose value is 2. The package picker
     * is cancelled with a prompt to fill in the sourcing project first.
     */
    @Test
    void patternRulesFollowTheTypesAndNeedAProjectForPickers() {
        FormView view = Host.open(formOf("src_pattern"), null, new SrcPatternEdit());

        view.getModel().setValue("discardtype", "2");
        view.getModel().setValue("ranktype", "4");

        assertEquals("固定比例法：计算比率%", ((FieldEdit) view.getControl("suppliernum2")).getCaption().toString());
        List<ComboItem> items = ((ComboEdit) view.getControl("scoreformula")).getComboItems();
        assertEquals("1/2", items.size() + "/" + items.get(0).getValue());
        assertTrue(((BasedataEdit) view.getControl("package")).fireBeforeF7Select(-1).isCancel());
        assertEquals("请先填写寻源项目。", view.getLastMessage());
    }

    /**
     * The project's org has an account book whose base currency becomes the base page's default
     * currency. A deadline one hour in the past (3600000 ms) is rejected with a message naming
     * both times, is cleared on the child, and never reaches the parent. The child's page id is
     * cached on the parent under baseinfopageid.
     */
    @Test
    void baseInfoClearsAPastDeadlineAndDefaultsFromTheProject() {
        DynamicObject org = save("bos_org", "name", "O");
        DynamicObject currency = save("bd_currency", "number", "CNY");
        save("bd_accountbook", "org", org, "basecurrency", currency);
        // The org and managetype are set on the in-memory project and only take effect through
        // store on the next line.
        project.set("org", org);
        project.set("managetype", "1");
        BillView parent = Host.openBill("src_project", store(project).getPkValue());
        FormView view = openChild("src_project_base", null, parent, new SrcProjectInfomationEdit());

        view.getModel().setValue("stopbiddate", new Date(System.currentTimeMillis() - 3600000L));

        assertTrue(view.getLastMessage().matches("投标截止时间\\(.*\\)应大于当前时间\\(.*\\)。"));
        assertNull(view.getModel().getValue("stopbiddate"));
        assertNull(parent.getModel().getValue("stopbiddate"));
        assertEquals(currency.getPkValue(), view.getModel().getDataEntity().getDynamicObject("currency").getPkValue());
        assertEquals(view.getPageId(), parent.getPageCache().get("baseinfopageid"));
    }

    /**
     * While the parent has no manage type, a valid deadline one day ahead (86400000 ms) only
     * produces the manage-type prompt, which ends in a newline, and the parent stays empty. Once
     * managetype 1 is set on the parent, the next deadline is copied to the parent unchanged.
     */
    @Test
    void baseInfoMirrorsAValidDeadlineOnlyWhenTheProjectHasAManageType() {
        BillView parent = Host.openBill("src_project", project.getPkValue());
        FormView view = openChild("src_project_base", null, parent, new SrcProjectInfomationEdit());
        Date later = new Date(System.currentTimeMillis() + 86400000L);

        view.getModel().setValue("stopbiddate", later);
        assertEquals("请先维护管理方式。\n", view.getLastMessage());
        assertNull(parent.getModel().getValue("stopbiddate"));

        parent.getModel().setValue("managetype", "1");
        // One second is added so that the new value differs from the one already set on the child.
        view.getModel().setValue("stopbiddate", new Date(later.getTime() + 1000L));
        assertEquals(new Date(later.getTime() + 1000L), parent.getModel().getValue("stopbiddate"));
    }

    /**
     * With srctype, managetype and org_tmp filled, the barpurlist click saves the unsaved name
     * change without a prompt and opens src_purlist with the project's id in EDIT status. The
     * stored name shows that the save ran before the list opened.
     */
    @Test
    void projectPurchaseListButtonSavesSilentlyAndOpensTheList() {
        project.set("srctype", save("pds_flowconfig", "number", "F1"));
        project.set("managetype", "1");
        project.set("org_tmp", save("bos_org", "name", "O"));
        BillView view = Host.openBill("src_project", store(project).getPkValue(), new SrcProjectEdit());
        view.getModel().setValue("name", "changed");

        view.getControl("tbmain").fireItemClick("barpurlist", "");

        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_purlist/" + project.getPkValue() + "/EDIT", shown.getFormId() + "/" + shown.getPkId() + "/"
                + shown.getStatus());
        assertEquals("changed", QueryServiceHelper.queryOne("src_project", "name",
                new QFilter("id", "=", project.getPkValue()).toArray()).getString("name"));
    }

    /**
     * A new bill has no pk until it is saved. The shown list's pk is compared with the data
     * entity's pk read after the click, which shows the click saved the bill before opening the
     * list.
     */
    @Test
    void projectPurchaseListOfANewProjectOpensWithItsSavedId() {
        BillView view = Host.openBill("src_project", null, new SrcProjectEdit());
        DynamicObject data = view.getModel().getDataEntity();
        data.set("srctype", save("pds_flowconfig", "number", "F1"));
        data.set("managetype", "1");
        data.set("org_tmp", save("bos_org", "name", "O"));

        view.getControl("tbmain").fireItemClick("barpurlist", "");

        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_purlist/" + data.getPkValue(), shown.getFormId() + "/" + shown.getPkId());
    }

    /**
     * The invite page's id is stored in the parent's page cache under its form id. Through that
     * entry, a change of purdecision on the project is copied to the invite page.
     */
    @Test
    void projectPurchaseDecisionGoesToTheInvitePage() {
        BillView view = Host.openBill("src_project", project.getPkValue(), new SrcProjectEdit());
        FormView invite = openChild("src_supplier_invite", null, view);
        view.getPageCache().put("src_supplier_invite", invite.getPageId());

        view.getModel().setValue("purdecision", true);

        assertEquals(true, invite.getModel().getValue("purdecision"));
    }

    /**
     * The project is stored with managetype 2 and then given sourcetype C011303. Switching
     * managetype to 1 then raises a confirmation that package-based component data will be
     * cleared.
     */
    @Test
    void projectLeavingPackageManagementAfterASourceTypeChangeAsksFirst() {
        BillView view = Host.openBill("src_project", store(project, "managetype", "2").getPkValue(), new SrcProjectEdit());
        view.getModel().setValue("sourcetype", save("pds_sourcetype", "number", "C011303").getPkValue());

        view.getModel().setValue("managetype", "1");

        assertEquals("管理方式按标段切换时，引用标段的组件数据将被清除，请确认是否切换？", view.getLastMessage());
    }

    /**
     * On a project with no flow and no supplier, the list button prompts to fill a field first,
     * the supplieruser picker is cancelled with a choose-a-supplier message, and copycompdata asks
     * for a sourcing flow; nothing is shown.
     */
    @Test
    void projectAsksForTheFlowAndTheSupplierFirst() {
        BillView view = Host.openBill("src_project", project.getPkValue(), new SrcProjectEdit());

        view.getControl("tbmain").fireItemClick("barpurlist", "");
        assertTrue(view.getLastMessage().startsWith("请先填写"));
        assertTrue(((BasedataEdit) view.getControl("supplieruser")).fireBeforeF7Select(-1).isCancel());
        assertEquals("请先选择供应商。", view.getLastMessage());
        view.invokeOperation("copycompdata");
        assertEquals("请先选择寻源流程，再进行复制。", view.getLastMessage());
        assertTrue(view.getShownForms().isEmpty());
    }

    /**
     * Choosing flow F1 copies its isneedinvite (true reads back as 1), managetype and sourcetype
     * to the project and shows bar_calculate.
     */
    @Test
    void projectFlowChangeTakesTheFlowsSettings() {
        DynamicObject direct = save("pds_sourcetype", "number", "C011303");
        DynamicObject flow = save("pds_flowconfig", "number", "F1", "isneedinvite", true, "managetype", "1",
                "sourcetype", direct);
        BillView view = Host.openBill("src_project", project.getPkValue(), new SrcProjectEdit());

        view.getModel().setValue("srctype", flow.getPkValue());

        assertEquals("1/1/" + direct.getPkValue(), view.getModel().getValue("isneedinvite") + "/"
                + view.getModel().getValue("managetype") + "/" + view.getModel().getDataEntity().getLong("sourcetype"));
        assertTrue(view.isVisible("bar_calculate"));
    }
}
