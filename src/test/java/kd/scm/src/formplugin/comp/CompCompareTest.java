/*
 * Tests the bid-opening summary plugin and the compare-configuration plugin. Each test saves
 * records with the shared fixture helpers and opens the form under a parent project bill. It then
 * drives a control or operation and checks the form that was shown, the model values or the last
 * message. The summary's supplier-count hyperlink should open a supplier selection form, or refuse
 * with a message before bid opening. The compare configuration should default and filter its
 * schemes by project, and block submit without a top-supplier count.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

class CompCompareTest {

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test starts from whatever state reset() leaves rather
        // than from records saved by an earlier test.
        reset();
    }

    @Test
    void summaryOpensTheEnrolledSuppliersOfTheClickedPackage() {
        // Management type "2" with open status "2" is the combination under which the summary lets
        // the user drill into details; the hiding test below uses "1" and "1" instead.
        DynamicObject project = save("src_project", "managetype", "2", "openstatus", "2");
        DynamicObject pkg = save("src_package", "name", "K");
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        save("src_enrollsupplier", "billid", project.getPkValue(), "package", pkg, "supplier", s1);
        save("src_enrollsupplier", "billid", project.getPkValue(), "package", pkg, "supplier", s2);
        save("src_bidopenpackage", "billid", project.getPkValue(), "package", pkg);
        save("src_bidopensummary", "id", project.getPkValue());
        FormView view = openChild("src_bidopensummary", project.getPkValue(),
                Host.openBill("src_project", project.getPkValue()), new SrcBidopenSummaryEdit());

        // Row 0 counts the two enrollments saved above for package K, so the enrolled-supplier
        // column reads 2.
        assertEquals(2, view.getModel().getValue("isenroll", 0));
        // Clicking the count should open the supplier selection form and pass both supplier ids in
        // its "supplier" custom parameter.
        view.<EntryGrid>getControl("entryentity").fireHyperLinkClick("isenroll", 0);

        FormShowParameter shown = view.getLastShownForm();
        assertEquals("src_supplierselect", shown.getFormId());
        assertEquals(2, ((Collection<?>) shown.getCustomParam("supplier")).size());
    }

    @Test
    void summarySkipsASupplierRowWithoutAPackage() {
        DynamicObject project = save("src_project", "managetype", "2", "openstatus", "2");
        DynamicObject pkg = save("src_package", "name", "K");
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        // This enrollment has a supplier but no package, so it must not be counted or passed on.
        // Only s1 should reach the selection form.
        save("src_enrollsupplier", "billid", project.getPkValue(), "supplier", save("bd_supplier"));
        save("src_enrollsupplier", "billid", project.getPkValue(), "package", pkg, "supplier", s1);
        save("src_bidopenpackage", "billid", project.getPkValue(), "package", pkg);
        save("src_bidopensummary", "id", project.getPkValue());
        FormView view = openChild("src_bidopensummary", project.getPkValue(),
                Host.openBill("src_project", project.getPkValue()), new SrcBidopenSummaryEdit());

        view.<EntryGrid>getControl("entryentity").fireHyperLinkClick("isenroll", 0);

        // The parameter is compared with a set holding s1's primary key as a string, so the plugin
        // is expected to pass ids as strings, not longs.
        assertEquals(java.util.Collections.singleton(s1.getPkValue().toString()), view.getLastShownForm().getCustomParam("supplier"));
    }

    @Test
    void summaryHidesDetailsBeforeTheBidOpening() {
        DynamicObject project = save("src_project", "managetype", "1", "openstatus", "1");
        save("src_enrollsupplier", "billid", project.getPkValue(), "supplier", save("bd_supplier"));
        // The form is opened without a primary key, so the project is set into projectf7 by hand
        // before the link is clicked.
        FormView view = openChild("src_bidopensummary", null, Host.openBill("src_project", project.getPkValue()),
                new SrcBidopenSummaryEdit());
        view.getModel().setValue("projectf7", project);

        view.<EntryGrid>getControl("entryentity").fireHyperLinkClick("isenroll", 0);

        // Before bid opening the click only shows this message and opens nothing, which the empty
        // shown-forms list confirms.
        assertEquals("请在开标之后再查看详情。", view.getLastMessage());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void compareConfigFiltersSchemesAndRequiresTopSuppliers() {
        // The project's source type is what leads the configuration to default the negotiate rule
        // to "3", as asserted below.
        DynamicObject type = save("pds_sourcetype", "number", "C011301");
        DynamicObject project = save("src_project", "sourcetype", type);
        DynamicObject other = save("src_project");
        // Saved with project 0L, this scheme belongs to no project. The F7 filter should still
        // admit it next to the project's own scheme, but not the scheme of the other project.
        DynamicObject common = save("src_pattern", "project", 0L, "matchfield", 1, "priority", 1);
        DynamicObject own = save("src_pattern", "project", project, "matchfield", 2, "priority", 1);
        save("src_pattern", "project", other, "matchfield", 3, "priority", 1);
        BillView parent = Host.openBill("src_project", project.getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_compare_config");
        FormView view = Host.open(parameter, parent, new SrcCompareConfigEdit());

        assertEquals("3", view.getModel().getValue("negotiaterule"));
        // Both schemes have priority 1, yet the default must be the one bound to this project, not
        // the common one.
        assertEquals(own.getPkValue(), view.getModel().getDataEntity().getDynamicObject("scheme").getPkValue());
        ListShowParameter f7 = (ListShowParameter) view.<BasedataEdit>getControl("scheme").fireBeforeF7Select(-1)
                .getFormShowParameter();
        QFilter filter = f7.getListFilterParameter().getFilter();
        assertNotNull(filter);
        // idsPassing evaluates the F7 filter over all saved src_pattern records; exactly the
        // common and the own scheme should pass.
        assertEquals(ids(common, own), idsPassing("src_pattern", filter));

        // Rule "2" makes the top-supplier count required, so a count of 0 has to fail submit with
        // the message checked next.
        view.getModel().setValue("negotiaterule", "2");
        view.getModel().setValue("topsupplier", 0);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("前几名供应商不允许为空。", view.getLastMessage());
    }
}
