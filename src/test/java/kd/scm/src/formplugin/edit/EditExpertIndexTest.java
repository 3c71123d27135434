/*
 * Checks the expert, price-clarify permission and index plugins through views opened by Host. The
 * expert test reads which bill form, key and status the plugin opens, using the shown helper. The
 * permission test opens the same compare-bill parameter three times, changing the SOURCE parameter
 * and the user's grants between openings. The index tests drive item scores, filtertype and plugin
 * names, then check what save allows.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Permissions;

class EditExpertIndexTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * Flattens the last shown bill to formId/pkId/status so one assertion covers all three; the
     * cast throws if the last shown form is not a BillShowParameter.
     */
    private static String shown(FormView view) {
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        return shown.getFormId() + "/" + shown.getPkId() + "/" + shown.getBillStatus();
    }

    @Test
    void expertLinksOpenTheirOwnBillsAndAChangeOpensTheChangeBill() {
        DynamicObject evaluate = save("src_expertevaluate", "billno", "E1");
        DynamicObject expert = save("src_expert", "name", "Li", "evaluate", evaluate);
        BillView view = Host.openBill("src_expert", expert.getPkValue(), new SrcExpertEdit());

        // The view-detail event is cancelled, and the plugin opens the evaluation bill itself in
        // VIEW status.
        assertTrue(((BasedataEdit) view.getControl("evaluate")).fireBeforeF7ViewDetail(evaluate.getPkValue())
                .isCancel());
        assertEquals("src_expertevaluate/" + evaluate.getPkValue() + "/VIEW", shown(view));
        view.invokeOperation("expertchange");

        BillShowParameter change = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_expertchgaudit/EDIT", change.getFormId() + "/" + change.getBillStatus());
        // The change bill opens in EDIT status and carries the expert's key in the custom
        // parameter expert.
        assertEquals(expert.getPkValue(), change.getCustomParams().get("expert"));
    }

    @Test
    void clarifiedBillsOpenOnlyForUsersWithTheClarifyPermission() {
        // isclarify set to 1 is the state under which the permission check applies in this test.
        DynamicObject bill = save("src_compare", "isclarify", "1");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("src_compare");
        parameter.setFormName("比价单");
        parameter.setPkId(bill.getPkValue());

        // Opened with no parent. Without the grant, the form opens with no data and a refusal
        // message built with the form name set above.
        FormView refused = Host.open(parameter, null, new SrcPriceClarifyPermissionCheck());
        assertEquals("您没有比价单单据的价格澄清权限。", refused.getLastMessage());
        assertNull(refused.getModel().getDataEntity());
        // SOURCE set to WF lets the form open with no messages even without the grant; resetting
        // it to null before granting means the last opening passes only through the permission.
        parameter.setCustomParam("SOURCE", "WF");
        assertTrue(Host.open(parameter, null, new SrcPriceClarifyPermissionCheck()).getMessages().isEmpty());
        parameter.setCustomParam("SOURCE", null);
        Permissions.grant(USER, "src_compare", "/I79P0UWEBBG");
        assertEquals(bill.getPkValue(), Host.open(parameter, null, new SrcPriceClarifyPermissionCheck()).getModel()
                .getDataEntity().getPkValue());
    }

    @Test
    void indexSaveKeepsTheLargestItemScore() {
        DynamicObject index = build("src_index", "maxscore", BigDecimal.ZERO);
        // Scores of 20, 50 and 30 put the largest in the middle, so neither the first nor the last
        // row holds the maximum; maxscore starts at zero.
        for (int score : new int[] {20, 50, 30}) {
            row(index, "entryentity", "itemscore", new BigDecimal(score));
        }
        BillView view = Host.openBill("src_index", store(index).getPkValue(), new SrcIndexEdit());

        assertTrue(view.invokeOperation("save").isSuccess());

        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(50).compareTo(view.getModel().getDataEntity().getBigDecimal("maxscore")));
    }

    @Test
    void indexFilterTypeClearsOtherSettingsAndAnUnknownPluginStopsTheSave() {
        DynamicObject entity = save("bos_entityobject", "number", "src_project");
        DynamicObject index = store(build("src_index", "keyfield", "billno", "pentitykey", entity,
                "pkeyfield", "id", "extplugin", "", "pluginname", "NoSuchPlugin"));
        BillView view = Host.openBill("src_index", index.getPkValue(), new SrcIndexEdit());

        // Passing through 2 and then 3 leaves keyfield, pentitykey and pkeyfield empty, which the
        // joined "//" shows.
        view.getModel().setValue("filtertype", "2");
        view.getModel().setValue("filtertype", "3");

        assertEquals("//", view.getModel().getDataEntity().getString("keyfield") + "/"
                + view.getModel().getDataEntity().getString("pentitykey") + "/"
                + view.getModel().getDataEntity().getString("pkeyfield"));
        // Under filter type 3, extplugin becomes required and pentitykey optional.
        assertTrue(((FieldEdit) view.getControl("extplugin")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("pentitykey")).isMustInput());
        // Save fails while pluginname names no existing plugin, and the message quotes that name;
        // SrcProjectSchemeHandler is a name the save accepts.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("扩展插件“NoSuchPlugin”不存在。", view.getLastMessage());
        view.getModel().setValue("pluginname", "SrcProjectSchemeHandler");
        assertTrue(view.invokeOperation("save").isSuccess());
    }
}
