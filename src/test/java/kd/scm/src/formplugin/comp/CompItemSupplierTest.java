/*
 * Tests plugins that work on a project's purchase-list items under management type "3". The
 * item-supplier form rebuilds its rows to one per item of the project in sequence order, fills
 * each with the confirmed bid-opening suppliers, and in column mode turns them into named checkbox
 * columns that write back to the row. The material-end F7s should offer only the latest open row
 * of each item that has not ended, and that row's suppliers.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.util.MultiBasedataUtils;

class CompItemSupplierTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "managetype", "3");
    }

    /** An item row of the project's purchase list: its "purlist" is the item itself. */
    private DynamicObject item(int seq, Object... values) {
        DynamicObject item = save("src_purlistf7", values);
        // Stored as a billtype "1", non-business row ordered by purlistseq; the item test expects
        // the form's rows in this sequence.
        return store(item, "project", project, "purlist", item, "purlistseq", seq, "isbizitem", "0", "billtype", "1");
    }

    @Test
    void itemSupplierKeepsOneRowPerOpenItemAndSyncsSupplierColumns() {
        DynamicObject l1 = item(1);
        DynamicObject l2 = item(2);
        // l9 belongs to a different project, so its row in the saved bill must be dropped when the
        // form opens.
        DynamicObject l9 = save("src_purlistf7", "project", save("src_project"));
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", s1, "isconfirm", true);
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", s2, "isconfirm", true);
        // This supplier is not confirmed, so it must appear in no row or column.
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", save("bd_supplier"), "isconfirm", false);
        DynamicObject comp = build("src_itemsupplier", "parentid", project.getPkValue(), "isbycolumn", false);
        row(comp, "entryentity", "purlist", l1).getDynamicObjectCollection("supplier");
        // l1 has a row and l9 a stale one, while l2 has none; after opening, the rows must be
        // exactly l1 then l2.
        row(comp, "entryentity", "purlist", l9, "supplier1", false, "supplier2", false);
        SaveServiceHelper.save(new DynamicObject[] {comp});

        FormView view = openChild("src_itemsupplier", comp.getPkValue(),
                Host.openBill("src_bidopen", save("src_bidopen").getPkValue()), new SrcItemSupplierEdit());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        List<Object> items = new ArrayList<>();
        for (DynamicObject row : rows) {
            items.add(row.getDynamicObject("purlist").getPkValue());
            // Every row's supplier set is rebuilt to the confirmed suppliers s1 and s2, in that
            // order.
            assertEquals(ids(s1, s2), new java.util.LinkedHashSet<Object>(MultiBasedataUtils.getBasedataIdSet(row, "supplier")));
        }
        assertEquals(java.util.Arrays.asList(l1.getPkValue(), l2.getPkValue()), items);

        view.getModel().setValue("isbycolumn", true);
        // Two confirmed suppliers give two columns: supplier2 is shown captioned with S2's name,
        // and supplier3 stays hidden.
        assertTrue(view.isVisible("supplier2") && !view.isVisible("supplier3"));
        assertEquals("S2", view.<FieldEdit>getControl("supplier2").getCaption().toString());
        // Unticking supplier2 on row 0 removes s2 from that row's supplier set only; row 1 still
        // holds both suppliers.
        view.getModel().setValue("supplier2", false, 0);
        assertEquals(ids(s1), new java.util.LinkedHashSet<Object>(MultiBasedataUtils.getBasedataIdSet(rows.get(0), "supplier")));
        assertFalse(MultiBasedataUtils.getBasedataIdSet(rows.get(1), "supplier").size() < 2);
    }

    @Test
    void materialEndF7sOfferTheLatestOpenRowsAndTheirSuppliers() {
        DynamicObject l1 = item(1, "entrystatus", "A");
        DynamicObject ended = item(2, "entrystatus", "A");
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        save("src_purlistf7", "project", project, "purlist", l1, "turns", 1, "entrystatus", "B", "billtype", "2",
                "isbizitem", "0", "supplier", s1);
        // For l1, turn 2 is the latest row with status "B". Turn 3 has status "E", so it is
        // excluded along with its supplier s2.
        DynamicObject latest = save("src_purlistf7", "project", project, "purlist", l1, "turns", 2, "entrystatus", "B",
                "billtype", "2", "isbizitem", "0", "supplier", s1);
        save("src_purlistf7", "project", project, "purlist", ended, "turns", 1, "entrystatus", "B", "billtype", "2",
                "isbizitem", "0", "supplier", s1);
        // The discarded business row marks "ended" as finished, so its turn-1 row must not be
        // offered.
        save("src_purlistf7", "project", project, "purlist", ended, "isdiscarded", true, "isbizitem", "1");
        save("src_purlistf7", "project", project, "purlist", l1, "turns", 3, "entrystatus", "E", "billtype", "2",
                "isbizitem", "0", "supplier", s2);
        DynamicObject end = build("src_materialend", "type", "1");
        row(end, "entryentity", "supplier", null);
        SaveServiceHelper.save(new DynamicObject[] {end});
        FormView view = openChild("src_materialend", end.getPkValue(),
                Host.openBill("src_bidopen", save("src_bidopen", "project", project).getPkValue()),
                new SrcMaterialEndEdit());

        // The purlist F7 offers only l1's turn-2 row, and the supplier F7 offers only s1.
        assertEquals(ids(latest), passing("src_purlistf7", view, "purlist"));
        assertEquals(ids(s1), passing("bd_supplier", view, "supplier"));
    }

    /**
     * Fires the field's before-F7 event for row 0 and returns the ids of the entity's records that
     * pass every custom filter the plugin added.
     */
    private static java.util.Set<Object> passing(String entity, FormView view, String field) {
        List<kd.bos.orm.query.QFilter> filters = view.<kd.bos.form.field.BasedataEdit>getControl(field)
                .fireBeforeF7Select(0).getCustomQFilters();
        return idsPassing(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]));
    }
}
