/*
 * Tests the material-end plugins on a project whose two items have supplier rows, plus a filter
 * scheme selecting billtype "1". Get-purlist fills the entry from the scheme, skipping discarded
 * items and counting each item's supplier rows; it keeps the rows and shows a message without a
 * scheme or a match. Field changes refill, clear or reset rows from the item, its supplier or the
 * project. The second plugin builds rows from "supplier_purlist" pairs handed down by the parent
 * form.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CompMaterialEndTest {

    private DynamicObject project;
    private DynamicObject scheme;
    private DynamicObject item1;
    private DynamicObject item2;

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject srcType = save("src_sourcetype", "number", "S1");
        project = save("src_project", "srctype", srcType, "bidname", "Bid A");
        // Only billtype "1" items with quantities 5 and 7; the scheme below selects exactly these.
        item1 = save("src_purlistf7", "project", project, "billtype", "1", "entrystatus", "A", "qty", 5);
        item2 = save("src_purlistf7", "project", project, "billtype", "1", "entrystatus", "A", "qty", 7);
        DynamicObject supplier = save("bd_supplier", "name", "Sup");
        save("src_purlistf7", "project", project, "purlist", item1, "supplier", supplier, "entrystatus", "B");
        save("src_purlistf7", "project", project, "purlist", item1, "supplier", save("bd_supplier"), "entrystatus", "C");
        // item1 gets two supplier rows ("B" and "C") while item2's only supplier row is discarded,
        // which keeps item2 out of get-purlist.
        save("src_purlistf7", "project", project, "purlist", item2, "supplier", supplier, "isdiscarded", true);
        scheme = save("pds_extfilter", "number", "END01", "name", "Ended lists", "bizobject", "src_purlistf7",
                "filtercondition", new QFilter("billtype", "=", "1").toSerializedString());
    }

    /** The material-end bill, stored with these values, opened under a bill of the project. */
    private FormView openEndBill(Object... values) {
        FormView parent = Host.openBill("src_bidopen", save("src_bidopen", "project", project).getPkValue());
        // Puts projectf7 in front of the caller's values; e.g. ("scheme", s) gives {"projectf7",
        // project, "scheme", s}.
        Object[] all = Arrays.copyOf(new Object[] {"projectf7", project}, 2 + values.length);
        System.arraycopy(values, 0, all, 2, values.length);
        return openChild("src_materialend", save("src_materialend", all).getPkValue(), parent,
                new SrcMaterialEndEdit());
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void getPurlistListsTheValidPurlistsNotYetEnded() {
        FormView view = openEndBill("scheme", scheme);

        view.invokeOperation("getpurlist");

        // Get-purlist sets the type to "2" and lists item1 alone, with count 2 for its two
        // supplier rows and issource "0".
        assertEquals("2", view.getModel().getValue("type"));
        assertEquals(1, rows(view).size());
        assertEquals(item1.getPkValue(), rows(view).get(0).getLong("purlist"));
        assertEquals(2, rows(view).get(0).getInt("count"));
        assertEquals("0", rows(view).get(0).getString("issource"));
    }

    @Test
    void getPurlistTakesSourcingValuesWhenTheSchemeAsksForResourcing() {
        // With this flag set, rows are marked for resourcing and take the project's source type
        // and bid name.
        scheme.set("isResourceAfterPurlistEnd", true);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        FormView view = openEndBill("scheme", scheme);

        view.invokeOperation("getpurlist");

        DynamicObject row = rows(view).get(0);
        assertEquals("1", row.getString("issource"));
        assertEquals(project.getLong("srctype.id"), row.getLong("srctype"));
        assertEquals("Bid A", row.getString("bidname"));
    }

    @Test
    void getPurlistKeepsTheRowsWithoutSchemeOrWhenNothingQualifies() {
        // With no scheme the operation only warns, leaving the hand-added item2 row in place.
        FormView view = openEndBill("scheme", null);
        row(view.getModel().getDataEntity(), "entryentity", "purlist", item2);

        view.invokeOperation("getpurlist");

        assertEquals("标的流标过滤方案不能为空。", view.getLastMessage());
        assertEquals(1, rows(view).size());

        DynamicObject none = save("pds_extfilter", "number", "END02", "name", "None", "bizobject", "src_purlistf7",
                "filtercondition", new QFilter("billtype", "=", "9").toSerializedString());
        view.getModel().setValue("scheme", none);
        view.invokeOperation("getpurlist");

        // A scheme that matches nothing also keeps the rows, and names itself in the message.
        assertEquals("无符合条件的记录，请检查：None。", view.getLastMessage());
    }

    @Test
    void newBillTakesTheDefaultScheme() {
        // The default scheme is looked up through the filter numbered src_materialend_scheme,
        // whose condition selects END01.
        save("pds_extfilter", "number", "src_materialend_scheme", "bizobject", "pds_extfilter",
                "filtercondition", new QFilter("number", "=", "END01").toSerializedString());

        FormView view = openEndBill();

        assertEquals(scheme.getPkValue(), ((DynamicObject) view.getModel().getValue("scheme")).getPkValue());
    }

    @Test
    void pickingAPurlistFillsTheRowFromItsSupplierOrFromTheProject() {
        FormView view = openEndBill("scheme", scheme, "type", "1");
        row(view.getModel().getDataEntity(), "entryentity", "purlist", null);
        DynamicObject quoted = save("src_purlistf7", "project", project, "supplier", save("bd_supplier"),
                "unit", save("bd_measureunits"), "qty", 3);

        // item1 has no supplier, so the row is filled from the project: issource true, source
        // type, bid name and quantity 5.
        view.getModel().setValue("purlist", item1, 0);

        DynamicObject row = rows(view).get(0);
        assertTrue(row.getBoolean("issource"));
        assertEquals(project.getLong("srctype.id"), row.getLong("srctype"));
        assertEquals("Bid A", row.getString("bidname"));
        assertEquals(0, new BigDecimal(5).compareTo(row.getBigDecimal("qty")));

        // A row with its own supplier fills supplier and unit, clears issource and resets srctype
        // to 0, and the entry is refreshed.
        view.getModel().setValue("purlist", quoted, 0);

        assertEquals(quoted.getLong("supplier.id"), row.getLong("supplier"));
        assertEquals(quoted.getLong("unit.id"), row.getLong("unit"));
        assertFalse(row.getBoolean("issource"));
        assertEquals(0L, row.getLong("srctype"));
        assertTrue(view.getUpdatedKeys().contains("entryentity"));
    }

    @Test
    void supplierIssourceAndTypeChangesResetTheRows() {
        FormView view = openEndBill("scheme", scheme, "type", "1");
        DynamicObject row = row(view.getModel().getDataEntity(), "entryentity", "purlist", item1,
                "issource", false, "supplier", null);

        // Turning issource on refills the item's quantity 5 and the project's bid name.
        view.getModel().setValue("issource", true, 0);

        assertEquals(0, new BigDecimal(5).compareTo(row.getBigDecimal("qty")));
        assertEquals("Bid A", row.getString("bidname"));

        // Choosing a supplier clears the row's purlist and bid name; switching the type to "2"
        // clears the whole entry.
        view.getModel().setValue("supplier", save("bd_supplier"), 0);

        assertEquals(0L, row.getLong("purlist"));
        assertEquals("", row.getString("bidname"));

        view.getModel().setValue("type", "2");

        assertEquals(0, rows(view).size());
    }

    @Test
    void projectLinkOpensTheRowsProjectAndF7sStayOpenWithoutParentProject() {
        FormView view = openEndBill("scheme", scheme);
        row(view.getModel().getDataEntity(), "entryentity", "project", project);

        ((EntryGrid) view.getControl("entryentity")).fireHyperLinkClick("project", 0);

        // The link opens the row's project in edit status.
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("src_project", shown.getFormId());
        assertEquals(project.getPkValue(), shown.getPkId());
        assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());

        // Without a project on the parent bill, the purlist F7 gets no filters.
        FormView orphan = openChild("src_materialend", null, Host.openBill("src_bidopen", null),
                new SrcMaterialEndEdit());
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) orphan.getControl("purlist")).fireBeforeF7Select(0)
                .getFormShowParameter();
        assertTrue(f7.getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void edit2BuildsTheRowsFromTheParentsSupplierPurlistPairs() {
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("src_bidopen");
        // Each pair reads supplier id, then purlist id: "102_206" gives supplier 102 and purlist
        // 206.
        parentParameter.setCustomParam("supplierpurlist", Arrays.asList("101_205", "102_206"));
        FormView parent = Host.open(parentParameter, null);

        FormView view = openChild("src_materialend", null, parent, new SrcMaterialEndEdit2());

        assertEquals("1", view.getModel().getValue("type"));
        assertEquals(2, rows(view).size());
        DynamicObject second = rows(view).get(1);
        assertEquals(102L, second.getLong("supplier"));
        assertEquals(206L, second.getLong("purlist"));
        assertEquals("0", second.getString("issource"));
        // Rows take type "1", issource "0" and sequence numbers from 1 in pair order, so the
        // second pair gets seq 2.
        assertEquals(2, second.getInt("seq"));
    }
}
