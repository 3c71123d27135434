/*
 * Exercises the demand bill plugins and the import and export of the direct and competitive
 * purchase list through bill views opened by Host. Records are built with row() entries and
 * stored, then opened, so each plugin works on saved data. Import tests write a workbook with the
 * upload helper, put the bytes in FileStore and fire the toolbar upload so the plugin reads them
 * back. The export test goes the other way and reads the downloaded bytes from FileStore with POI.
 * Assertions then read the view model, the stored records, the last message or a picker's filter.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FileStore;
import kd.bos.standin.Host;

class EditDemandTest {

    /**
     * A fresh organisation for each test; the demand header uses it, and the save test expects a
     * row without its own org to take it.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        reset();
        org = save("bos_org", "name", "O");
    }

    @Test
    void demandSaveFillsRowOrgsAndOwnBillNumbers() {
        DynamicObject demand = build("src_demand", "billno", "D1", "org", org, "billstatus", "A");
        // This row has no entryorg and no srcbillno, so the save is expected to fill both: the org
        // from the header and the number from billno D1.
        row(demand, "entryentity", "reqsource11", "3", "qty", BigDecimal.ONE);
        // This row already names its own org and source bill number PR9, and the save must leave
        // both as they are.
        row(demand, "entryentity", "reqsource11", "1", "srcbillno", "PR9", "entryorg", save("bos_org"));
        BillView view = Host.openBill("src_demand", store(demand).getPkValue(), new SrcDemandEdit());

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject first = view.getModel().getEntryRowEntity("entryentity", 0);
        DynamicObject second = view.getModel().getEntryRowEntity("entryentity", 1);
        // Joining the two values lets one assertion check that the first row took the header org's
        // key and the bill's own number.
        assertEquals(org.getPkValue() + "/D1", first.getString("entryorg") + "/" + first.getString("srcbillno"));
        assertEquals("PR9", second.getString("srcbillno"));
        assertFalse(org.getPkValue().equals(second.getDynamicObject("entryorg").getPkValue()));
    }

    @Test
    void demandShowsTheSourcingButtonsOfItsPurchaseTypesAndNeedsATempReason() {
        DynamicObject demand = build("src_demand", "org", org);
        // Only the first row has a purchase type; the second row, with none, must not stop the
        // button check.
        row(demand, "entry", "purtype", save("pds_sourcetype", "number", "C011303"));
        row(demand, "entry", "purtype", null);
        BillView view = Host.openBill("src_demand", store(demand).getPkValue(), new SrcDemandEdit());

        // With source type C011303 on a row, todirectpur is shown and tovie stays hidden.
        assertTrue(view.isVisible("todirectpur"));
        assertFalse(view.isVisible("tovie"));
        // Toggling istemppush both ways shows that tempreason's must-input follows the flag on
        // every change, not only the first.
        view.getModel().setValue("istemppush", true);
        assertTrue(((FieldEdit) view.getControl("tempreason")).isMustInput());
        view.getModel().setValue("istemppush", false);
        assertFalse(((FieldEdit) view.getControl("tempreason")).isMustInput());
    }

    @Test
    void demandImportReplacesTheRowsRecalculatesAndSaves() throws IOException {
        // The unit's name 个 is what the sheet's unit cell holds, so the import can match the unit
        // by name; the old row carries the same unit.
        DynamicObject pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 0);
        DynamicObject demand = build("src_demand", "org", org);
        row(demand, "entryentity", "materialname", "Old", "qty", BigDecimal.TEN, "price", BigDecimal.ONE,
                "amount", BigDecimal.ZERO, "reqqty2", BigDecimal.ZERO, "unit2", pcs);
        BillView view = Host.openBill("src_demand", store(demand).getPkValue(), new SrcDemandImportEdit());

        // Two data rows: Pump with quantity 2 and price 3, and Valve with no quantity or unit.
        // Valve is expected to be refused with the empty-quantity message, the old row replaced,
        // and Pump's amount recomputed as 2 × 3 = 6.00.
        upload(view, "advcontoolbarap11", new String[] {"materialname", "qty", "unit2", "price"}, new Object[] {"Pump", "2", "个", "3"},
                new Object[] {"Valve", "", "", "1"});

        // Reads from storage rather than from the view, to prove that the import also saved; the
        // null filter relies on this being the only demand stored.
        DynamicObject stored = QueryServiceHelper.queryOne("src_demand", "id", null);
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(stored.get("id"), "src_demand")
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals("Pump/2/6.00", rows.get(0).getString("materialname") + "/" + rows.get(0).getString("reqqty2")
                + "/" + rows.get(0).getString("amount"));
        // The message must name the missing sourcing quantity; passing it as the failure text
        // shows the actual message if it differs.
        assertTrue(view.getLastMessage().contains("寻源数量不能为空"), view.getLastMessage());
    }

    @Test
    void demandSuppliersAreDroppedForMultipleScenes() {
        DynamicObject demand = build("src_demand", "org", org);
        row(demand, "entrysupplier", "supname", "A");
        row(demand, "entrysupplier", "supname", "B");
        BillView view = Host.openBill("src_demand", store(demand).getPkValue(), new SrcDemandSupplierEdit());

        // Setting false first confirms that both rows survive while the flag is off, so the drop
        // that follows comes from switching to true.
        view.getModel().setValue("ismultiscene", false);
        assertEquals(2, view.getModel().getEntryRowCount("entrysupplier"));
        view.getModel().setValue("ismultiscene", true);

        assertEquals(0, view.getModel().getEntryRowCount("entrysupplier"));
    }

    @Test
    void demandSupplierContactsNeedTheRowsSupplierAndFollowItsPartner() {
        DynamicObject partner = save("bd_bizpartner", "name", "P");
        DynamicObject supplier = save("bd_supplier", "bizpartner", partner);
        DynamicObject demand = build("src_demand", "org", org);
        // Row 0 has no supplier, so its contact picker must be cancelled with a prompt; row 1's
        // supplier has a partner, which drives the filter.
        row(demand, "entrysupplier", "supplier", null);
        row(demand, "entrysupplier", "supplier", supplier);
        BillView view = Host.openBill("src_demand", store(demand).getPkValue(), new SrcDemandSupplierEdit());
        BasedataEdit users = view.getControl("supplieruser");

        assertTrue(users.fireBeforeF7Select(0).isCancel());
        assertEquals("请选择供应商。", view.getLastMessage());
        // Only the picker's filter is kept; the users are saved after it is built, so the check
        // proves the filter selects by partner rather than by ids fixed at open time.
        ListShowParameter picker = (ListShowParameter) users.fireBeforeF7Select(1).getFormShowParameter();
        DynamicObject contact = save("bos_user", "bizpartner", partner);
        // A user of another partner, which the filter must exclude.
        save("bos_user", "bizpartner", save("bd_bizpartner"));
        assertEquals(ids(contact), idsPassing("bos_user", picker.getListFilterParameter().getFilter()));
    }

    @Test
    void directAndCompetitiveExportWritesDatesTypesAndMaterialIds() throws IOException {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject list = build("src_purlist_dire");
        // The purlist value must not become an export column. The supplier-type code bd_supplier
        // must appear in the sheet as its display label.
        row(list, "entryentity", "purlist", save("src_purlistf7"), "materialnane", "Pump", "bidmaterial", material,
                "suppliertype", "bd_supplier", "deliverdate", new GregorianCalendar(2024, 2, 5).getTime());
        BillView view = Host.openBill("src_purlist_dire", store(list).getPkValue(), new SrcDireAndComImportEdit());

        // The item key is passed both as the item and as the operation key.
        view.getControl("advcontoolbarap").fireItemClick("exporttpl", "exporttpl");

        // The export lands in FileStore under the view's download URL; its first sheet holds a
        // title row and then one data row.
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(FileStore.get(view.getDownloadUrl()))).getSheetAt(0);
        List<String> titles = new ArrayList<>();
        sheet.getRow(0).forEach(cell -> titles.add(cell.toString()));
        assertFalse(titles.contains("purlist"), titles.toString());
        Row data = sheet.getRow(1);
        // Expected cells: the material name, the material's primary key rather than its number,
        // the supplier type's label, and the delivery date in yyyy-MM-dd form. GregorianCalendar
        // months count from zero, so month 2 appears as 03.
        assertEquals("Pump/" + material.getPkValue() + "/正式供应商/2024-03-05",
                data.getCell(titles.indexOf("materialnane")) + "/" + data.getCell(titles.indexOf("bidmaterial")) + "/"
                        + data.getCell(titles.indexOf("suppliertype")) + "/"
                        + data.getCell(titles.indexOf("deliverdate")));
        // The first data validation must sit on the supplier-type column and offer four explicit
        // choices.
        DataValidation types = sheet.getDataValidations().get(0);
        assertEquals(titles.indexOf("suppliertype"), types.getRegions().getCellRangeAddress(0).getFirstColumn());
        assertEquals(4, types.getValidationConstraint().getExplicitListValues().length);
    }

    @Test
    void directAndCompetitiveImportFindsRowsByItemAndSupplier() throws IOException {
        DynamicObject list = build("src_purlist_dire");
        // Both rows share material Pump and differ only by supplier number, so only the supplier
        // can tell them apart.
        for (String name : new String[] {"Acme", "Beta"}) {
            row(list, "entryentity", "materialnane", "Pump", "supplier", save("bd_supplier", "number", name),
                    "suppliername", "", "price", BigDecimal.ZERO);
        }
        BillView view = Host.openBill("src_purlist_dire", store(list).getPkValue(), new SrcDireAndComImportEdit());

        // One row for Pump and Beta at price 7: the import must update the Beta row in place,
        // leave Acme at 0 and add no row.
        upload(view, "advcontoolbarap", new String[] {"materialnane", "supplier", "price"},
                new Object[] {"Pump", "Beta", "7"});

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("0/7", view.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("price").intValue() + "/"
                + view.getModel().getEntryRowEntity("entryentity", 1).getBigDecimal("price").intValue());
    }

    /** Uploads a sheet whose title row names the columns by key, through the toolbar. */
    private static void upload(BillView view, String toolbar, String[] keys, Object[]... rows) throws IOException {
        // The workbook and the stream are both closed by try-with-resources after the bytes are
        // stored.
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            // r runs up to rows.length inclusive because row 0 is the ${key} title row, so data
            // row r reads rows[r - 1]; each data row needs at least keys.length values, and each
            // value is written as text, such as "2".
            for (int r = 0; r <= rows.length; r++) {
                Row sheetRow = sheet.createRow(r);
                for (int c = 0; c < keys.length; c++) {
                    sheetRow.createCell(c).setCellValue(r == 0 ? "${" + keys[c] + "}" : String.valueOf(rows[r - 1][c]));
                }
            }
            book.write(bytes);
            // Every call stores under the same name, so each upload replaces the previous one.
            FileStore.put("demand.xlsx", bytes.toByteArray());
        }
        ((Toolbar) view.getControl(toolbar)).fireUpload(null, "demand.xlsx");
    }
}
