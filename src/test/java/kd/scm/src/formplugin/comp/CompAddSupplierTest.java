/*
 * Opens the src_addsupplier form with SrcAddSupplierEdit for a project id, picks a scope in the
 * addsupplier combo, and checks the entry rows and field visibility that result. The scopes
 * offered depend on the project's managetype: "2" offers 1, 2 and 4, while "1" offers 1, 3 and 4.
 * The column and items helpers read back the primary keys of a reference column and the combo
 * values in display order.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class CompAddSupplierTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        // The managetype "2" project is the one the package-scope test opens.
        project = save("src_project", "managetype", "2");
    }

    private static FormView open(Object projectId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("src_addsupplier");
        parameter.setCustomParam("project", projectId);
        // The project id reaches the plugin only through the "project" custom parameter; the form
        // has no parent view.
        return Host.open(parameter, null, new SrcAddSupplierEdit());
    }

    private static List<Object> column(FormView view, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            DynamicObject ref = row.getDynamicObject(field);
            // Reference fields yield the referenced record's primary key and other fields their
            // raw value, so one helper serves both the package and purlist columns.
            values.add(ref == null ? row.get(field) : ref.getPkValue());
        }
        return values;
    }

    private static List<String> items(FormView view) {
        List<String> items = new ArrayList<>();
        for (ComboItem item : view.<ComboEdit>getControl("addsupplier").getComboItems()) {
            items.add(item.getValue());
        }
        return items;
    }

    @Test
    void packageScopeListsTheProjectsPackages() {
        DynamicObject k1 = save("src_package", "name", "K1");
        DynamicObject k2 = save("src_package", "name", "K2");
        save("src_packagef7", "project", project, "package", k1);
        save("src_packagef7", "project", project, "package", k2);
        FormView view = open(project.getPkValue());

        assertEquals(java.util.Arrays.asList("1", "2", "4"), items(view));
        // Scope "2" fills one row per package linked to the project, in the order the links were
        // saved (K1, then K2), and shows only the package column.
        view.getModel().setValue("addsupplier", "2");

        assertEquals(java.util.Arrays.asList(k1.getPkValue(), k2.getPkValue()), column(view, "package"));
        assertTrue(view.isVisible("package"));
        assertFalse(view.isVisible("projectid") || view.isVisible("purlist") || view.isVisible("packagename"));
    }

    @Test
    void purlistScopeListsOpenItemsAndNoProjectListsNothing() {
        DynamicObject plain = save("src_project", "managetype", "1");
        save("src_bidpackagef7", "parentid", String.valueOf(plain.getPkValue()), "packagename", "B1");
        DynamicObject open = save("src_purlistf7", "project", plain, "supplier", 0L, "isbizitem", "0");
        // Each of the two supplier-less purchase-list rows points at itself as its purlist, and
        // they are saved again so the self-reference is stored.
        open.set("purlist", open);
        DynamicObject ended = save("src_purlistf7", "project", plain, "supplier", 0L, "isbizitem", "0",
                "isdiscarded", true);
        ended.set("purlist", ended);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {open, ended});
        // The third row points at "open" but has a real supplier; it is not expected in the scope
        // "4" listing.
        save("src_purlistf7", "project", plain, "purlist", open, "supplier", save("bd_supplier"), "isbizitem", "0");
        FormView view = open(plain.getPkValue());

        assertEquals(java.util.Arrays.asList("1", "3", "4"), items(view));
        view.getModel().setValue("addsupplier", "4");
        // Only "open" is listed: "ended" is marked discarded, and the row that has a supplier is
        // left out.
        assertEquals(java.util.Arrays.asList(open.getPkValue()), column(view, "purlist"));

        // Project id 0 matches no saved project, so scope "1" yields no rows and keeps the
        // projectid column hidden.
        FormView none = open(0L);
        none.getModel().setValue("addsupplier", "1");
        assertEquals(0, none.getModel().getEntryRowCount("entryentity"));
        assertFalse(none.isVisible("projectid"));
    }
}
