/*
 * Tests the child pages of a bid change. Each test saves a src_bidchange or tnd_bidchange bill for
 * a multi-package project, opens it, sets any header values, and then opens the change form as its
 * child with one edit plugin. The checks cover values filled in from stored bills, F7 filters
 * evaluated against the fixture store through idsPassing, fields hidden by project or parent type,
 * and submit rules on duplicate and empty rows.
 */
package kd.scm.src.formplugin.bidchange;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.util.MultiBasedataUtils;

class BidChangePagesTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "ismultipackage", true);
    }

    /** Opens the change page as a child of a stored bid change of the project with these header values. */
    private FormView page(String parentEntity, String formId, IFormPlugin plugin, Object... header) {
        // header holds alternating field keys and values, for example "supplier", supplier, and
        // each pair is set on the parent's header before the child opens.
        FormView parent = Host.openBill(parentEntity, save(parentEntity, "project", project).getPkValue());
        for (int i = 0; i < header.length; i += 2) {
            parent.getModel().setValue((String) header[i], header[i + 1]);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return Host.open(parameter, parent, plugin);
    }

    /**
     * Row -1 targets a header field, and a row index targets an entry field.
     */
    private static BeforeF7SelectEvent f7(FormView view, String field, int row) {
        return ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(row);
    }

    private static Set<Object> passing(String entity, BeforeF7SelectEvent event) {
        // Returns the ids of the entity's stored rows that pass every custom filter the plugin put
        // on the F7 event.
        return idsPassing(entity, event.getCustomQFilters().toArray(new QFilter[0]));
    }

    private static void addRow(FormView view, String entry, Object... values) {
        int row = view.getModel().createNewEntryRow(entry);
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1], row);
        }
    }

    /** An item row of the project's purchase list: its "purlist" points at itself. */
    private DynamicObject item(Object... values) {
        DynamicObject row = save("src_purlistf7", values);
        // Setting purlist to the row's own pk marks it as a root item rather than a quote row that
        // points at another item.
        return store(row, "purlist", row.getPkValue());
    }

    @Test
    void negotiateTimeChangeLinksTheAuditedBillAndCopiesItsDeadline() {
        // One day ahead, 86400000 ms, so the copied deadline is in the future.
        Date deadline = new Date(System.currentTimeMillis() + 86400000L);
        DynamicObject audited = save("src_negotiatebill", "project", project, "turns", "1", "billstatus", "C",
                "deadline", deadline);
        // Turn 2 is still in status A, so only the audited turn 1 bill, in status C, is linked and
        // its deadline copied.
        save("src_negotiatebill", "project", project, "turns", "2", "billstatus", "A", "deadline", new Date());

        FormView view = page("src_bidchange", "src_negtimechg", new SrcNegotiateTimechgEdit());

        assertEquals(audited.getPkValue(), view.getModel().getDataEntity().getDynamicObject("negotiate").getPkValue());
        assertEquals(deadline, view.getModel().getValue("stopbiddate"));
    }

    @Test
    void negotiateTimeChangeRejectsAPastDeadline() {
        FormView view = page("src_bidchange", "src_negtimechg", new SrcNegotiateTimechgEdit());
        Date future = new Date(System.currentTimeMillis() + 86400000L);

        // A date one day back is refused with a message and cleared. The later future date is
        // accepted and adds no message, so one message is left.
        view.getModel().setValue("deadline", new Date(System.currentTimeMillis() - 86400000L));
        assertEquals("报价截止标时间（变更后）不允许早于当前系统时间。", view.getLastMessage());
        assertNull(view.getModel().getValue("deadline"));
        view.getModel().setValue("deadline", future);
        assertEquals(future, view.getModel().getValue("deadline"));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void decisionPurlistLoadsTheOpenedRankedUndecidedRowsOfThePickedPackage() {
        DynamicObject a = save("src_packagef7", "project", project);
        DynamicObject b = save("src_packagef7", "project", project);
        DynamicObject item = save("src_purlist", "project", project);
        // r1 is the only opened, ranked, undecided row. Package b's rows have rank 0 or are
        // already decided, so the package F7 offers only a.
        DynamicObject r1 = save("src_purlistf7", "project", project, "package", a, "purlist", item,
                "entrystatus", "C", "rank", 1, "isdecision", "0");
        save("src_purlistf7", "project", project, "package", b, "entrystatus", "C", "rank", 0, "isdecision", "0");
        save("src_purlistf7", "project", project, "package", b, "entrystatus", "C", "rank", 2, "isdecision", "1");
        FormView view = page("src_bidchange", "src_decisionpurlist", new SrcDecisionPurlistEdit());

        assertEquals(ids(a), passing("src_packagef7", f7(view, "package", -1)));
        // Setting the package after the purlist clears the purlist and loads r1 alone, with its id
        // in srcentryid.
        view.getModel().setValue("purlist", new Object[] {item.getPkValue()});
        view.getModel().setValue("package", new Object[] {a.getPkValue()});

        assertNull(view.getModel().getValue("purlist"));
        assertEquals(Arrays.asList(r1.getPkValue()), Arrays.asList(view.getModel().getEntryEntity("entryentity")
                .stream().map(row -> row.get("srcentryid")).toArray()));
    }

    @Test
    void decisionPurlistHidesThePackageForASinglePackageProject() {
        // A single-package project hides both package fields.
        project.set("ismultipackage", false);
        SaveServiceHelper.save(new DynamicObject[] {project});

        FormView view = page("src_bidchange", "src_decisionpurlist", new SrcDecisionPurlistEdit());

        assertFalse(view.isVisible("package"));
        assertFalse(view.isVisible("packagename"));
    }

    @Test
    void inviteSupplierNeedsAPackageFirstAndRejectsARepeatedPackageSupplierPair() {
        DynamicObject a = save("src_packagef7", "project", project);
        DynamicObject supplier = save("bd_supplier", "name", "S");
        FormView view = page("src_bidchange", "src_invitesupplierchg", new SrcInviteSupplierChgEdit());
        addRow(view, "entrysupplier");

        // The supplier F7 on a row without a package is cancelled with a message.
        assertTrue(f7(view, "supplier", 0).isCancel());
        assertEquals("请先选择标段，再选择供应商。", view.getLastMessage());
        view.getModel().setValue("package", a, 0);
        view.getModel().setValue("supplier", supplier, 0);
        // An empty row 2 and a copy of row 1 in row 3 go in. Submit drops the empty row, leaving
        // two, and reports the copy as the second row repeating the first.
        addRow(view, "entrysupplier");
        addRow(view, "entrysupplier", "package", a, "supplier", supplier);

        assertFalse(view.invokeOperation("submit").isSuccess());
        assertTrue(view.getLastMessage().startsWith("第2行与第1行数据重复"), view.getLastMessage());
        assertEquals(2, view.getModel().getEntryRowCount("entrysupplier"));
    }

    @Test
    void inviteSupplierUnderATenderChangeTakesTheByItemPackageAndTheHeaderSupplier() {
        // Under tnd_bidchange with a header supplier and a single package, the invite and package
        // fields are hidden, issupplier is set and the new row takes the ByItem package.
        project.set("ismultipackage", false);
        SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject byItem = save("src_packagef7", "project", project, "packagename", "ByItem");
        DynamicObject supplier = save("bd_supplier", "name", "S");
        FormView view = page("tnd_bidchange", "src_invitesupplierchg", new SrcInviteSupplierChgEdit(),
                "supplier", supplier);
        addRow(view, "entrysupplier");

        assertFalse(view.isVisible("invitesupplier"));
        assertFalse(view.isVisible("package"));
        assertTrue((Boolean) view.getModel().getValue("issupplier"));
        assertEquals(byItem.getPkValue(), view.getModel().getEntryRowEntity("entrysupplier", 0)
                .getDynamicObject("package").getPkValue());
    }

    @Test
    void itemSupplierChangeOffersOpenItemsAndSuppliersNotYetQuoting() {
        DynamicObject quoting = save("bd_supplier", "name", "Q");
        DynamicObject other = save("bd_supplier", "name", "O");
        // open is a root item with supplier 0L that is not a biz item. Q already quotes on it, and
        // the discarded item and the biz-item "1" item are left out of the purlist F7.
        DynamicObject open = item("project", project, "supplier", 0L, "isbizitem", "0");
        save("src_purlistf7", "project", project, "purlist", open, "supplier", quoting, "isbizitem", "0");
        item("project", project, "supplier", 0L, "isbizitem", "0", "isdiscarded", true);
        item("project", project, "supplier", 0L, "isbizitem", "1");
        FormView view = page("src_bidchange", "src_itemsupplierchg", new SrcItemSupplierChgEdit());
        addRow(view, "entryentity");

        assertEquals(ids(open), passing("src_purlistf7", f7(view, "purlist", 0)));
        // The supplier F7 is cancelled until an item is chosen. After that it leaves out Q, who
        // already quotes on the item.
        assertTrue(f7(view, "supplier", 0).isCancel());
        assertEquals("请先选择标的，再选择供应商。", view.getLastMessage());
        view.getModel().setValue("purlist", open, 0);
        Set<Object> offered = passing("bd_supplier", f7(view, "supplier", 0));
        assertFalse(offered.contains(quoting.getPkValue()));
        assertTrue(offered.contains(other.getPkValue()));
    }

    @Test
    void itemSupplierChangeDropsEmptyRowsAndRejectsARepeatedItem() {
        DynamicObject item = save("src_purlistf7", "project", project);
        FormView view = page("src_bidchange", "src_itemsupplierchg", new SrcItemSupplierChgEdit());
        addRow(view, "entryentity", "purlist", item);
        addRow(view, "entryentity");

        // The empty second row is dropped on submit, leaving one. Adding the same item again makes
        // the next submit fail.
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        addRow(view, "entryentity", "purlist", item);
        assertFalse(view.invokeOperation("submit").isSuccess());
    }

    @Test
    void itemSupplierChangeFixesTheTenderChangeSupplierOnTheRows() {
        DynamicObject supplier = save("bd_supplier", "name", "S");
        // Under a tender change the header supplier is written into each row's multi-value
        // supplier field, and that field is disabled.
        FormView view = page("tnd_bidchange", "src_itemsupplierchg", new SrcItemSupplierChgEdit(),
                "supplier", supplier);
        addRow(view, "entryentity", "purlist", save("src_purlistf7", "project", project));

        assertFalse(view.isEnabled("supplier", -1));
        assertEquals(ids(supplier), MultiBasedataUtils.getBasedataIdSet(
                view.getModel().getEntryRowEntity("entryentity", 0), "supplier"));
    }
}
