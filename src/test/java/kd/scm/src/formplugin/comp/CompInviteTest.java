/*
 * Tests the supplier-invitation plugin under a project with management type "1". The invite
 * operation opens a helper form with the project id, and the picked suppliers are then written
 * into the entry rows. In object mode (management type "3") they go only to the current row of the
 * object. When a pick scheme exists, the plugin shows the scheme field and refuses to pick
 * suppliers while the bill has no purchase list.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.standin.Host;

class CompInviteTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "managetype", "1", "billstatus", "A");
    }

    /**
     * Opens a new invitation under the test's project bill, so each test sees the project's
     * current management type.
     */
    private BillView openInvite() {
        return openChild("src_supplier_invite", null, Host.openBill("src_project", project.getPkValue()),
                new SrcInviteSupplierHelper());
    }

    @Test
    void invitePicksProjectSuppliersIntoTheSupplierRows() {
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        BillView view = openInvite();
        // With no pick-scheme filter saved, the pick scheme and expert count fields stay hidden.
        assertTrue(!view.isVisible("pickscheme") && !view.isVisible("expertcount"));

        view.invokeOperation("invitesupplier");
        FormShowParameter helper = view.getLastShownForm();
        assertEquals("pds_invitehelper", helper.getFormId());
        assertEquals(project.getPkValue(), helper.getCustomParam("project"));
        Map<String, Object> picked = new HashMap<>();
        // These values are what pick hands back to the view as the helper's result: two supplier
        // ids, the management type and a condition text.
        picked.put("supplier", Arrays.asList((Long) s1.getPkValue(), (Long) s2.getPkValue()));
        picked.put("managetype", "1");
        picked.put("condition", "x");
        pick(view, picked);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entrysupplier");
        assertEquals(ids(s1, s2), ids(rows.get(0).getDynamicObject("supplier"), rows.get(1).getDynamicObject("supplier")));
        // Picked rows get source "8". The condition "x" is appended as "\nx;" to the empty
        // condition.
        assertEquals("8", rows.get(1).getString("source"));
        assertEquals("\nx;", view.getModel().getValue("condition"));
    }

    @Test
    void objectModeWritesTheSuppliersToTheRowOfTheirObject() {
        // Type "3" switches the invitation to object mode, where suppliers belong to the row of a
        // purchase-list item.
        project.set("managetype", "3");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject item = save("src_purlistf7", "project", project);
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject invite = build("src_supplier_invite");
        row(invite, "entryentity", "purlist", null).getDynamicObjectCollection("supplier");
        // Two rows: the first has no purchase list, the second points at the item. Making row 1
        // current targets the item's row.
        row(invite, "entryentity", "purlist", item).getDynamicObjectCollection("supplier");
        BillView view = openChild("src_supplier_invite", store(invite).getPkValue(),
                Host.openBill("src_project", project.getPkValue()), new SrcInviteSupplierHelper());
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);

        view.invokeOperation("invitesupplier");
        // The helper's own custom parameters are sent back with only the supplier list replaced,
        // so the plugin can find the target row.
        Map<String, Object> picked = new HashMap<>(view.getLastShownForm().getCustomParams());
        picked.put("supplier", Arrays.asList((Long) s1.getPkValue()));
        pick(view, picked);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Only the current row receives the supplier; row 0 keeps an empty supplier collection.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(rows.get(0).getDynamicObjectCollection("supplier").size(),
                rows.get(1).getDynamicObjectCollection("supplier").size()));
    }

    @Test
    void schemePickingNeedsAPurchaseList() {
        // Saving this filter and one pick scheme is enough to make the pick scheme field visible.
        save("pds_extfilter", "number", "src_supplierpick_filter", "bizobject", "src_supplierpickscheme");
        save("src_supplierpickscheme", "name", "Pick");
        BillView view = openInvite();
        assertTrue(view.isVisible("pickscheme"));

        view.invokeOperation("invitesupplier");

        // The project has no purchase-list items, so invite stops with this message and opens no
        // form.
        assertEquals("标的信息为空，请先保存单据后，再抽取供应商。", view.getLastMessage());
        assertTrue(view.getShownForms().isEmpty());
    }
}
