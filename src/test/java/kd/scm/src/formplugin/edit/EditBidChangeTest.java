/*
 * Checks the bid-change edit plugin, opened as a standalone new bill whose custom parameters come
 * from open. Opened from a demand, the change source and demand are preset and locked. Changing
 * the change source or the demand clears dependent values and toggles visibility. For a
 * project-sourced change, the template F7 filter must admit only purchaser templates of the
 * bid-change node that also pass the saved external filter scheme.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.standin.Host;

class EditBidChangeTest {

    private DynamicObject demand;

    @BeforeEach
    void setUp() {
        reset();
        demand = save("src_demand", "billno", "D1");
    }

    /**
     * params alternate key and value, so its length must be even. Otherwise params[i + 1] throws
     * ArrayIndexOutOfBoundsException. For example, open("org", 7L) sets one custom param named
     * org.
     */
    private BillView open(Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("src_bidchange");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        // A null parent is passed, so the bill opens with no parent view.
        return (BillView) Host.open(parameter, null, new SrcBidChangeEdit());
    }

    @Test
    void changeOfADemandIsPresetLockedAndAttachesItsPdfOnSubmit() {
        DynamicObject template = save("pds_tplconfig", "number", "T1", "name", "标书变更");
        // The demand's key is passed as the project param together with entityname src_demand. The
        // assertions expect the plugin to take the demand from it and to set change source 2.
        BillView view = open("project", demand.getPkValue(), "entityname", "src_demand", "org", 7L);
        IDataModel model = view.getModel();

        assertEquals("2", model.getValue("changesource"));
        assertEquals(demand.getPkValue(), model.getDataEntity().getLong("demand"));
        assertFalse(view.isEnabled("demand"));
        assertFalse(view.isEnabled("changesource"));
        assertFalse(view.isVisible("changesource"));
        assertTrue(view.isVisible("demand"));
        assertFalse(view.isVisible("project"));
        // The presets applied on open must not mark the model as changed.
        assertFalse(model.getDataChanged());

        model.setValue("billno", "BC1");
        model.setValue("template", template);
        assertTrue(view.invokeOperation("submit").isSuccess());
        // The attachment name joins the bill number and the template name with an underscore and
        // adds .pdf: BC1 and 标书变更 give BC1_标书变更.pdf.
        assertEquals("BC1_标书变更.pdf", ((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData()
                .get(0).get("name"));
    }

    @Test
    void changingTheSourceClearsSourcesAndTemplate() {
        BillView view = open();
        IDataModel model = view.getModel();
        model.setValue("changesource", "2");
        model.setValue("template", save("pds_tplconfig", "number", "T1"));
        // Setting the demand clears a template chosen before it. The template therefore resets
        // when its source changes, not just when the change source changes.
        model.setValue("demand", demand);
        assertNull(model.getValue("template"));

        model.setValue("template", save("pds_tplconfig", "number", "T2"));
        // Switching back to source 1 clears both demand and template, shows the apply field and
        // hides the demand.
        model.setValue("changesource", "1");
        assertNull(model.getValue("demand"));
        assertNull(model.getValue("template"));
        assertTrue(view.isVisible("apply"));
        assertFalse(view.isVisible("demand"));
    }

    @Test
    void projectChangeTemplatesArePurchaserBidChangeTemplatesOfTheFilterScheme() {
        DynamicObject node = save("pds_biznode", "number", "BIDCHANGE");
        // Of the four templates, only T1 should pass. T2 is hidden and excluded by the saved
        // filter condition, T3 is a supplier template, and T4 belongs to another business node.
        DynamicObject allowed = save("pds_tplconfig", "number", "T1", "biznode", node, "issupplier", "0");
        save("pds_tplconfig", "number", "T2", "biznode", node, "issupplier", "0", "hidden", true);
        save("pds_tplconfig", "number", "T3", "biznode", node, "issupplier", "1");
        save("pds_tplconfig", "number", "T4", "biznode", save("pds_biznode", "number", "DEMAND"), "issupplier", "0");
        save("pds_extfilter", "number", "pds_bidchangetpl_filter", "bizobject", "pds_tplconfig",
                "filtercondition", new kd.bos.orm.query.QFilter("hidden", "!=", true).toSerializedString());
        BillView view = open();
        view.getModel().setValue("changesource", "3");

        // The F7 event's show parameter carries the list filter, whose matching template ids are
        // compared with T1's.
        ListShowParameter list = (ListShowParameter) ((BasedataEdit) view.getControl("template")).fireBeforeF7Select(-1)
                .getFormShowParameter();
        assertEquals(ids(allowed), idsPassing("pds_tplconfig", list.getListFilterParameter().getFilter()));
    }
}
