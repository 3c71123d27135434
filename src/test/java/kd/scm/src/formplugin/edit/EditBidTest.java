/*
 * Covers several sourcing edit plugins, each opened on the project saved in setUp, whose source
 * type is numbered C011303, or under a parent bill. Each test seeds the records the plugin reads,
 * such as project rules, price list rows, score tasks or bid-open configurations, and opens the
 * form through Host.openBill or openChild. It then checks the values the plugin loads, the rows it
 * keeps or drops, its messages, and what is persisted after operations. openConfig is the shared
 * setup for the bid-open configuration tests and takes the technical and business ratios.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class EditBidTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "billno", "P1", "sourcetype", save("pds_sourcetype", "number", "C011303"));
    }

    @Test
    void winnerNumberChildTakesTheQuantitiesOfTheProjectRule() {
        // The rule shares the project's key. Its bidder, valid and winner quantities of 5, 3 and 2
        // must appear both as current and as new values.
        save("src_project_rule", "id", project.getPkValue(), "biderqty", 5, "validqty", 3, "winerqty", 2);
        BillView parent = Host.openBill("src_winnumchg", save("src_winnumchg", "project", project).getPkValue());

        IDataModel model = openChild("src_winnumchg_entry", null, parent, new SrcBidApplyOpenEntryEdit()).getModel();

        // Each old value equals its new value, so the child seeds every new quantity from the
        // current one.
        assertEquals(java.util.Arrays.asList(5, 5, 3, 3, 2, 2), java.util.Arrays.asList(model.getValue("biderqty"),
                model.getValue("newbiderqty"), model.getValue("validqty"), model.getValue("newvalidqty"),
                model.getValue("winerqty"), model.getValue("newwinerqty")));
    }

    @Test
    void assessmentListsQuotedSupplierRowsAndNotifiesMembers() {
        DynamicObject supplier = save("bd_supplier", "number", "S1");
        // Only this row should pass the list filter. The others have no supplier, have status A,
        // or belong to another project.
        DynamicObject quoted = save("src_supplierpurlist", "project", project, "supplier", supplier, "entrystatus", "B");
        save("src_supplierpurlist", "project", project, "supplier", null, "entrystatus", "B");
        save("src_supplierpurlist", "project", project, "supplier", supplier, "entrystatus", "A");
        save("src_supplierpurlist", "project", save("src_project"), "supplier", supplier, "entrystatus", "B");
        save("src_memberclarify", "project", project.getPkValue(), "bidder", USER);
        save("src_bidassess", "id", project.getPkValue());
        BillView view = Host.openBill("src_bidassess", project.getPkValue(), new SrcBidAssesEdit());

        view.invokeOperation("purlist");
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("src_supplierpurlist", list.getBillFormId());
        assertEquals(ids(quoted), idsPassing("src_supplierpurlist", list.getListFilterParameter().getFilter()));

        view.getControl("tbmain").fireItemClick("notify", "notify");
        // Declining adds no second message. Confirming afterwards reports one notified member.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, view.getMessages().size());
        view.getControl("tbmain").fireItemClick("notify", "notify");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("已通知1位成员进行利益关系澄清。", view.getLastMessage());
    }

    @Test
    void quantityChangeChildLoadsOpenedRowsSeedsNewValuesAndMarksEdits() {
        DynamicObject shape = build("src_bidnumreschg");
        row(shape, "entryentity", "qty_new", BigDecimal.ZERO, "cfmqty_new", BigDecimal.ZERO, "orderratio_new",
                BigDecimal.ZERO, "isnew", false);
        // Of four price list rows, only the two with status C and isbizitem 0 should load. The
        // status B row and the business-item row are left out.
        save("src_purlistf7", "project", project, "entrystatus", "C", "isbizitem", "0", "qty", new BigDecimal(10),
                "orderratio", new BigDecimal(50));
        save("src_purlistf7", "project", project, "entrystatus", "C", "isbizitem", "0", "qty", new BigDecimal(20),
                "orderratio", new BigDecimal(50));
        save("src_purlistf7", "project", project, "entrystatus", "B", "isbizitem", "0", "qty", BigDecimal.ONE);
        save("src_purlistf7", "project", project, "entrystatus", "C", "isbizitem", "1", "qty", BigDecimal.ONE);
        DynamicObject bill = save("src_bidnumreschg", "projectf7", project);
        BillView parent = Host.openBill("src_decisionchg", save("src_decisionchg").getPkValue());

        FormView view = openChild("src_bidnumreschg", bill.getPkValue(), parent, new SrcBidNumResChangeEntryEdit());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The second loaded row starts with qty_new equal to its qty of 20 and with isnew false.
        assertEquals(0, new BigDecimal(20).compareTo(rows.get(1).getBigDecimal("qty_new")));
        assertFalse(rows.get(1).getBoolean("isnew"));

        view.getModel().setValue("qty_new", new BigDecimal(30), 1);
        assertTrue(rows.get(1).getBoolean("isnew"));
        assertFalse(rows.get(0).getBoolean("isnew"));
        // Raising row 1's qty_new from 20 to 30 marks only that row as edited. It sets cfmqty_new
        // to 15, which matches 30 at the 50 percent order ratio.
        assertEquals(0, new BigDecimal(15).compareTo(rows.get(1).getBigDecimal("cfmqty_new")));
    }

    @Test
    void schemeChangeChildCopiesTheBidOpenConfigurationWithoutBusinessScoreRows() {
        DynamicObject sys002 = save("src_indextype", "number", "SYS002");
        DynamicObject tec = save("src_indextype", "number", "SYS001");
        // The config shares the project's key and has isbizscore false. The test name expects
        // business score rows, here the SYS002 index type, to be left out when copying.
        DynamicObject config = build("src_bidopen_config", "id", project.getPkValue(), "isbizscore", "false");
        row(config, "entryentity", "entrystatus", "A", "indextype", tec, "weight", new BigDecimal(60));
        row(config, "entryentity", "entrystatus", "B", "indextype", sys002, "weight", new BigDecimal(30));
        row(config, "entryentity", "entrystatus", "B", "indextype", tec, "weight", new BigDecimal(10));
        SaveServiceHelper.save(new DynamicObject[] {config});
        DynamicObject template = save("pds_tplconfig", "number", "SYS101");
        BillView parent = Host.openBill("src_bidchange",
                save("src_bidchange", "project", project, "template", template).getPkValue());

        FormView view = openChild("src_bidschemechg", null, parent, new SrcBidSchemeChgEdit());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Three source rows minus the SYS002 row leave two. The second copied row is the third
        // source row: it keeps weight 10, takes seq 2 and records that row's id as srcentryid.
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal(10).compareTo(rows.get(1).getBigDecimal("weight")));
        assertEquals(2, rows.get(1).getInt("seq"));
        assertEquals(config.getDynamicObjectCollection("entryentity").get(2).getPkValue(), rows.get(1).get("srcentryid"));
        // The scheme template takes the number of the parent bid change's template.
        assertEquals("SYS101", view.getModel().getValue("schtemplate"));
    }

    @Test
    void technicalSummaryRequiresInputScoreFollowsTheFlowAndChecksScoresAndAttachments() {
        DynamicObject flow = save("pds_flowconfig", "number", "F1", "isOthOpenByBiz", true);
        project.set("srctype", flow);
        SaveServiceHelper.save(new DynamicObject[] {project});
        save("src_bidassess_tec", "billid", project.getPkValue(), "inputscore", new BigDecimal(80),
                "scoretask", save("src_scoretask", "basetype", "1"));
        // The stored bill has isothopenbybiz false while the flow's isOthOpenByBiz is true.
        // Opening must take the flow's value without marking the model changed.
        DynamicObject bill = save("src_bidassess_tecsum", "scoretype", "2", "projectf7", project,
                "pentitykey", "src_bidassess", "isothopenbybiz", false);
        BillView parent = Host.openBill("src_bidassess", save("src_bidassess", "srctype", flow).getPkValue());

        FormView view = openChild("src_bidassess_tecsum", bill.getPkValue(), parent, new SrcBidassessTecsumEdit());
        assertTrue(((FieldEdit) view.getControl("inputscore")).isMustInput());
        assertEquals(Boolean.TRUE, view.getModel().getValue("isothopenbybiz"));
        assertFalse(view.getModel().getDataChanged());

        // A score of 150 is outside 0 to 100 and is reported for row 1. The submit that follows
        // fails because no scoring attachment was uploaded.
        view.getModel().setValue("inputscore", new BigDecimal(150), 0);
        assertEquals("第1行：录入分数需在0到100之间。", view.getLastMessage());
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("线下评分请先上传评分附件。", view.getLastMessage());
    }

    @Test
    void quoteTemplateDetailOpensTheApplyBill() {
        DynamicObject apply = save("src_apply", "billno", "A1");
        BillView view = Host.openBill("src_bidbill_tpl", save("src_bidbill_tpl", "srcapply", apply).getPkValue(),
                new SrcBidbillCompTplEditExt());

        // Viewing the apply detail cancels the default F7 detail and opens the apply bill by its
        // key.
        assertTrue(((BasedataEdit) view.getControl("srcapply")).fireBeforeF7ViewDetail(apply.getPkValue()).isCancel());
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_apply", shown.getFormId());
        assertEquals(apply.getPkValue(), shown.getPkId());
    }

    /**
     * Saves a bid-open config on the project key with the given technical and business ratios and
     * zero other ratios. It adds one status B row without an index type, then opens the config
     * under the project bill.
     */
    private FormView openConfig(int ratioTec, int ratioBiz) {
        DynamicObject config = build("src_bidopen_config", "id", project.getPkValue(), "ratio_tec",
                new BigDecimal(ratioTec), "ratio_biz", new BigDecimal(ratioBiz), "ratio_oth", BigDecimal.ZERO,
                "ratio_syn", BigDecimal.ZERO);
        row(config, "entryentity", "entrystatus", "B", "indextype", null, "weight", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {config});
        BillView parent = Host.openBill("src_project", project.getPkValue());
        return openChild("src_bidopen_config", config.getPkValue(), parent, new SrcBidopenConfigEdit());
    }

    @Test
    void bidOpenConfigWeighsIndexTypesByRatioPicksSchemesAndDropsUntypedRowsOnSave() {
        DynamicObject biz = save("src_indextype", "number", "SYS002", "basetype", "2");
        save("src_scheme", "number", "X", "indextype", save("src_indextype", "basetype", "1"));
        DynamicObject scheme = save("src_scheme", "number", "B1", "indextype", biz);
        save("pds_extfilter", "number", "src_bidopen_config", "bizobject", "src_scheme");
        FormView view = openConfig(60, 40);
        IDataModel model = view.getModel();

        // Choosing SYS002, base type 2, fills weight with the business ratio 40 and the scheme
        // with B1. B1 is the one saved scheme on that index type; scheme X uses a base type 1
        // index type.
        int row = model.createNewEntryRow("entryentity");
        model.setValue("indextype", biz, row);
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) model.getValue("weight", row)));
        assertEquals(scheme.getPkValue(), model.getEntryRowEntity("entryentity", row).getDynamicObject("scheme")
                .getPkValue());

        // On save, the untyped status B row seeded by openConfig is dropped, so only the new
        // SYS002 row is stored.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection stored = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(project.getPkValue(), "src_bidopen_config").getDynamicObjectCollection("entryentity");
        assertEquals(1, stored.size());
        assertEquals(biz.getPkValue(), stored.get(0).getDynamicObject("indextype").getPkValue());
    }

    @Test
    void bidOpenConfigRefusesIndexTypesWithoutRatiosAndDeletingIssuedRows() {
        FormView view = openConfig(0, 0);

        // With both ratios at zero, the index type lookup is cancelled with a tip to maintain the
        // ratios first.
        assertTrue(((BasedataEdit) view.getControl("indextype")).fireBeforeF7Select(0).isCancel());
        assertEquals("请先维护技术标占比/商务标占比/商务综合/评标综合占比，再选择指标类型。", view.getLastMessage());
        // The seeded row has status B, which counts as issued. Its deletion is refused, so the row
        // count stays at 1.
        view.getModel().deleteEntryRow("entryentity", 0);
        assertEquals("只有未下达的分录才能被删除。", view.getLastMessage());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }
}
