/*
 * Tests the apply bill's edit plug-ins: totals and defaults as rows are added or deleted, the
 * reset operations, source type and unit reactions, base quantity on a purchase list, and
 * spreadsheet import. setUp stores apply AP1 in CNY with two rows. Row 0 is fully filled: material
 * M1 in box units, demand status "B", demand qty 3 and tax amount 10. Row 1 has only tax amount
 * 20, amount 18 and demand qty 4. Each test opens the stored bill with the plug-in under test and
 * checks the live model or the record reloaded after an operation.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class EditApplyTest {

    private DynamicObject apply;
    private DynamicObject box;

    @TempDir
    File dir;

    @BeforeEach
    void setUp() {
        reset();
        // Box has precision 2 and later serves as the purchase unit of the second material.
        box = save("bd_measureunits", "number", "box", "name", "Box", "precision", 2);
        DynamicObject material = save("bd_material", "number", "M1", "name", "Bolt", "baseunit", box);
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        // sumtaxamount is stored as 0 although the rows add up to 30, so any total seen in the
        // tests comes from recalculation.
        apply = build("src_apply", "billno", "AP1", "currency", currency, "sumtaxamount", BigDecimal.ZERO);
        row(apply, "entryentity", "linenumber", "1", "materialname", "old", "material", material, "unit", box,
                "reqqty", BigDecimal.ONE, "qty", BigDecimal.ONE, "price", BigDecimal.ONE, "demandstatus", "B",
                "demandqty", 3, "taxamount", new BigDecimal(10), "amount", new BigDecimal(9));
        row(apply, "entryentity", "taxamount", new BigDecimal(20), "amount", new BigDecimal(18), "demandqty", 4);
        SaveServiceHelper.save(new DynamicObject[] {apply});
    }

    @Test
    void applyEntryKeepsPurchasersTotalsAndResetsDemandQty() {
        BillView view = Host.openBill("src_apply", apply.getPkValue(), new SrcApplyEdit());
        IDataModel model = view.getModel();

        int added = model.createNewEntryRow("entryentity");
        // The new row's purchasers defaults to the fixture's USER id.
        assertEquals(USER, model.getEntryRowEntity("entryentity", added).getLong("purchasers"));
        model.deleteEntryRow("entryentity", 0);
        // After deleting row 0 (tax 10), the rows left are row 1 (20) and the empty new row, so
        // the total is 20.
        assertEquals(0, new BigDecimal(20).compareTo((BigDecimal) model.getValue("sumtaxamount")));

        DynamicObject shown = model.getDataEntity();
        view.invokeOperation("resetdemandqty");
        // The model's data entity is replaced rather than edited in place, and every stored row
        // ends with demand qty 0 (was 3 and 4).
        assertNotSame(shown, model.getDataEntity());
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "src_apply")
                .getDynamicObjectCollection("entryentity")) {
            assertEquals(0, row.getInt("demandqty"));
        }
    }

    @Test
    void resetDemandStatusReopensTheRowsAndDeletingEveryRowZeroesTheTotals() {
        BillView view = Host.openBill("src_apply", apply.getPkValue(), new SrcApplyEdit());
        IDataModel model = view.getModel();

        view.invokeOperation("resetdemandstatus");
        // Row 0's stored demand status goes from "B" to "A".
        assertEquals("A", BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "src_apply")
                .getDynamicObjectCollection("entryentity").get(0).getString("demandstatus"));
        // Deleting index 1 before 0 keeps index 0 pointing at the first row; with no rows left the
        // total is 0.
        model.deleteEntryRow("entryentity", 1);
        model.deleteEntryRow("entryentity", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("sumtaxamount")));
    }

    @Test
    void sourceTypesFollowEachOtherUnitScalesReqQtyAndSourceNoOpensTheDemand() {
        DynamicObject type1 = save("src_sourcetype", "number", "T1");
        DynamicObject type2 = save("src_srctype", "number", "S1", "sourcetype", type1);
        DynamicObject demand = save("src_demand", "billno", "DM1");
        apply.getDynamicObjectCollection("entryentity").get(0).set("sourceno", "DM1");
        apply.getDynamicObjectCollection("entryentity").get(0).set("reqqty", new BigDecimal("1.234"));
        SaveServiceHelper.save(new DynamicObject[] {apply});
        BillView view = Host.openBill("src_apply", apply.getPkValue(), new SrcApplyEdit());
        IDataModel model = view.getModel();

        // Picking S1 fills sourcetype2 with its linked T1 and keeps srctype2. Picking T2 then
        // clears srctype2, since S1 belongs to T1.
        model.setValue("srctype2", type2);
        assertEquals(type1.getPkValue(), model.getDataEntity().getLong("sourcetype2"));
        assertEquals(type2, model.getValue("srctype2"));
        model.setValue("sourcetype2", save("src_sourcetype", "number", "T2"));
        assertNull(model.getValue("srctype2"));

        // kg has precision 1, so reqqty 1.234 becomes 1.2; assertEquals on BigDecimal also checks
        // the scale of 1.
        model.setValue("unit", save("bd_measureunits", "number", "kg", "precision", 1), 0);
        assertEquals(new BigDecimal("1.2"), model.getValue("reqqty", 0));

        ((EntryGrid) view.getControl("entryentity")).fireHyperLinkClick("sourceno", 0);
        assertEquals(demand.getPkValue(), ((BillShowParameter) view.getLastShownForm()).getPkId());
    }

    @Test
    void baseQtyFollowsTheMaterialsPurchaseUnitAndTheUnitPickerKeepsToItsUnits() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        DynamicObject part = save("bd_material", "number", "M2", "baseunit", pcs);
        // masterid points at the material itself; the purchase info and multi-unit records refer
        // to it by that id.
        part.set("masterid", part.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {part});
        // The purchase unit is box under org O1, the same org as the purchase list.
        save("bd_materialpurchaseinfo", "masterid", part.getPkValue(), "purchaseunit", box, "createorg", org);
        // One box converts to 12 pcs (numerator 12, denominator 1).
        save("bd_multimeasureunit", "materialid", part.getPkValue(), "measureunitid", box, "numerator", 12,
                "denominator", 1);
        DynamicObject purlist = build("src_purlist", "org", org);
        // The row starts with no material or units, so picking the material must fill both unit
        // fields.
        row(purlist, "entryentity", "material", null, "unit", null, "baseunit", null, "qty", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {purlist});
        BillView view = Host.openBill("src_purlist", purlist.getPkValue(), new SrcBaseQtyCalcEdit());
        IDataModel model = view.getModel();

        model.setValue("material", part, 0);
        DynamicObject row = model.getEntryRowEntity("entryentity", 0);
        assertEquals(box.getPkValue(), row.getLong("unit"));
        assertEquals(pcs.getPkValue(), row.getLong("baseunit"));
        model.setValue("qty", new BigDecimal(2), 0);
        // baseqty 24 = qty 2 × 12 / 1 from box to pcs.
        assertEquals(0, new BigDecimal(24).compareTo(row.getBigDecimal("baseqty")));

        // Fires the unit field's F7 on row 0. The first QFilter of the list lets through exactly
        // pcs, the base unit, and box, the conversion unit.
        ListShowParameter picker = (ListShowParameter) ((BasedataEdit) view.getControl("unit")).fireBeforeF7Select(0)
                .getFormShowParameter();
        assertEquals(ids(pcs, box), idsPassing("bd_measureunits",
                picker.getListFilterParameter().getQFilters().get(0)));
    }

    @Test
    void importReplacesRowsAsUnprojectedAndRecalculatesFromReqQty() throws Exception {
        // Three data rows; the third has an empty unit.
        File file = sheet(new String[] {"linenumber", "materialname", "material", "unit", "reqqty", "demandstatus",
            "price"}, new Object[] {"1", "Bolt", "M1", "Box", 5, "B", 2}, new Object[] {"2", "Nut", "M1", "Box", 3, "B", 1},
                new Object[] {"3", "Bad", "M1", "", 1, "B", 1});
        BillView view = Host.openBill("src_apply", apply.getPkValue(), new SrcApplyImportEdit());

        ((Toolbar) view.getControl("advcontoolbarap")).fireUpload("import", file.getPath());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // The two stored rows are replaced by the two complete imported rows; the third is not
        // imported.
        assertEquals(2, rows.size());
        // Demand status "A" and demand qty 0, though the sheet says "B". qty takes reqqty 5, and
        // amount 10 = 5 × price 2.
        assertEquals("A", rows.get(0).getString("demandstatus"));
        assertEquals(0, rows.get(0).getInt("demandqty"));
        assertEquals(0, new BigDecimal(5).compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(10).compareTo(rows.get(0).getBigDecimal("amount")));
        assertTrue(view.getLastMessage().contains("需求申请分录.计量单位"), view.getLastMessage());
    }

    /**
     * Writes apply.xlsx in the temp directory, overwriting it on each call. Row 0 holds ${key}
     * headers and the data rows follow. Numbers become double cells and anything else is cast to
     * String, so other types throw ClassCastException.
     */
    private File sheet(String[] keys, Object[]... rows) throws Exception {
        File file = new File(dir, "apply.xlsx");
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            Object[][] all = new Object[rows.length + 1][];
            all[0] = new Object[keys.length];
            for (int c = 0; c < keys.length; c++) {
                all[0][c] = "${" + keys[c] + "}";
            }
            // Places the data rows after the header; each row's own length is used, so rows may
            // differ in length.
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    if (all[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) all[r][c]).doubleValue());
                    } else {
                        row.createCell(c).setCellValue((String) all[r][c]);
                    }
                }
            }
            book.write(out);
        }
        return file;
    }
}
