/*
 * Tests the score and supplier import and export plug-ins end to end, through the workbook a user
 * would download and upload. A test opens a stored bill, triggers the template export from a
 * toolbar item or operation, and reads the download back from FileStore with POI. It then edits
 * cells, stores the workbook under a new url and fires the toolbar's upload, and finally checks
 * the entry rows and the view's last message. setUp resets all state and stores one deductible
 * index, "Quality", that the score tests put in their rows. Sheets are addressed by row index and
 * by title text through cells, column and texts.
 */
package kd.scm.src.formplugin;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FileStore;
import kd.bos.standin.Host;

class ImportExportTest {

    /**
     * Stored with isdeduct true; the score export test relies on this when its row's own isdeduct
     * is null.
     */
    private DynamicObject index;

    @BeforeEach
    void setUp() {
        reset();
        index = save("src_index", "index", "Quality", "isdeduct", true);
    }

    /**
     * Stores the object first so the bill can load it by primary key. params are name/value pairs,
     * and a null plugin opens the form with no plug-in, as the parent forms are opened.
     */
    private static FormView open(DynamicObject stored, FormView parent, IFormPlugin plugin, Object... params) {
        store(stored);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(stored.getDataEntityType().getName());
        parameter.setPkId(stored.getPkValue());
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, parent, plugin == null ? new IFormPlugin[0] : new IFormPlugin[] {plugin});
    }

    /** The workbook the view last offered as a download. */
    private static Sheet exported(FormView view) throws IOException {
        // Only the first sheet is returned, since the templates tested here put their rows there.
        Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(FileStore.get(view.getDownloadUrl())));
        return workbook.getSheetAt(0);
    }

    /** Uploads the sheet's workbook through the toolbar, as the user's file. */
    private static void upload(FormView view, String toolbar, Sheet sheet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sheet.getWorkbook().write(bytes);
        // The page id plus nanoTime gives each upload its own url, so a later upload does not
        // reuse an earlier file.
        String url = "upload/" + view.getPageId() + System.nanoTime() + ".xlsx";
        FileStore.put(url, bytes.toByteArray());
        ((Toolbar) view.getControl(toolbar)).fireUpload(null, url);
    }

    private static void cells(Sheet sheet, int row, Object... columnValues) {
        // Reuses an existing row so exported cells survive. Each value is written as text through
        // String.valueOf, so 5 becomes "5", and createCell replaces any cell already in that
        // column.
        Row sheetRow = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        for (int i = 0; i < columnValues.length; i += 2) {
            sheetRow.createCell((Integer) columnValues[i]).setCellValue(String.valueOf(columnValues[i + 1]));
        }
    }

    /** The sheet column whose title (row titleRow) is the text. */
    private static int column(Sheet sheet, int titleRow, String title) {
        // Returns -1 when no title matches, and createCell rejects that index.
        return texts(sheet, titleRow).indexOf(title);
    }

    private static List<String> texts(Sheet sheet, int row) {
        List<String> texts = new ArrayList<>();
        // Iterating a POI row skips undefined cells, so list positions match column indexes only
        // when the title cells are contiguous.
        for (Cell cell : sheet.getRow(row)) {
            texts.add(cell.toString());
        }
        return texts;
    }

    private FormView bySupplier(String scoreType) {
        DynamicObject parentObj = build("src_scoreassist");
        // The parent holds one score row per supplier, 1001 and 1002. Import accepts a supplier
        // column only while the parent still has that supplier's row.
        row(parentObj, "score_entry", "index", index, "supplier", 1001L);
        row(parentObj, "score_entry", "index", index, "supplier", 1002L);
        FormView parent = open(parentObj, null, null);
        DynamicObject form = build("src_scorebysup", "scoretype", scoreType, "project",
                save("src_project", "managetype", "1"));
        row(form, "score_entry", "index", index, "indexid", index.getPkValue(), "package", null, "groupkey", "g1");
        Map<String, String> suppliers = new LinkedHashMap<>();
        suppliers.put("1001", "A");
        suppliers.put("1002", "B");
        // The supplier parameter maps supplier ids to names, and these names become the column
        // titles "*A" and "*B".
        return open(form, parent, new SrcScoreBySupImportEdit(), "supplier", suppliers);
    }

    @Test
    void scoreBySupplierExportsOneFitColumnPerSupplierWithYesNoLists() throws IOException {
        // Score type "1" makes the supplier columns yes/no choices. The last column, groupkey, is
        // exported with width 0.
        FormView view = bySupplier("1");

        view.getControl("tbmain").fireItemClick("exporttpl", "exporttpl");

        assertTrue(view.getDownloadUrl().contains("src_scorebysup_按符合项评分_"), view.getDownloadUrl());
        Sheet sheet = exported(view);
        assertTrue(sheet.getRow(0).getCell(0).toString().startsWith("按供应商评分引入注意事项"));
        List<String> titles = texts(sheet, 1);
        assertEquals(Arrays.asList("*A", "*B", "groupkey"), titles.subList(titles.size() - 3, titles.size()));
        assertTrue(titles.contains("index") && !titles.contains("package"), titles.toString());
        assertEquals(0, sheet.getColumnWidth(titles.size() - 1));
        List<Integer> listed = new ArrayList<>();
        for (DataValidation validation : sheet.getDataValidations()) {
            assertEquals(Arrays.asList("是", "否"),
                    Arrays.asList(validation.getValidationConstraint().getExplicitListValues()));
            listed.add(validation.getRegions().getCellRangeAddress(0).getFirstColumn());
        }
        // One list validation for each supplier column, in the order A then B.
        assertEquals(Arrays.asList(titles.size() - 3, titles.size() - 2), listed);
    }

    @Test
    void scoreBySupplierImportTakesOnlyNumbersForSuppliersThatHaveARow() throws IOException {
        // With score type "2" the supplier cells must be numbers: "abc" is refused, and valid
        // values land in prefixtext_ followed by the supplier id.
        FormView view = bySupplier("2");
        view.getControl("tbmain").fireItemClick("exporttpl", "exporttpl");
        Sheet sheet = exported(view);

        int a = column(sheet, 1, "*A");
        int b = column(sheet, 1, "*B");
        cells(sheet, 2, a, "abc", b, "5");
        upload(view, "tbmain", sheet);
        assertTrue(view.getLastMessage().contains("供应商评估值输入的值不合法，请录入数字。"), view.getLastMessage());
        cells(sheet, 2, a, "8");
        upload(view, "tbmain", sheet);
        DynamicObject row = view.getModel().getEntryRowEntity("score_entry", 0);
        assertEquals("8", row.getString("prefixtext_1001"));
        assertEquals("5", row.getString("prefixtext_1002"));
        // Removing the parent's row for supplier 1002 makes column B be refused on the next
        // upload.
        view.getParentView().getModel().deleteEntryRow("score_entry", 1);
        cells(sheet, 2, b, "6");
        upload(view, "tbmain", sheet);
        assertTrue(view.getLastMessage().contains("此列数据不存在，不能导入。"), view.getLastMessage());
    }

    @Test
    void scoreExportWritesCaptionsAndScalesAndImportSkipsScoredTasks() throws IOException {
        DynamicObject form = build("src_scoreassist");
        // Row 501 has status "A" and row 502 status "C". The row's isdeduct is null while the
        // index's is true, and the score is cut to four places, 3.14159 becoming 3.1416.
        row(form, "score_entry", "detailid", 501L, "index", index, "value", "", "note", "", "bizstatus", "A",
                "score", new BigDecimal("3.14159"), "isdeduct", null);
        row(form, "score_entry", "detailid", 502L, "index", index, "value", "", "note", "", "bizstatus", "C",
                "score", BigDecimal.ZERO, "isdeduct", null);
        FormView view = open(form, null, new SrcScoreExportEdit());

        view.invokeOperation("export");
        Sheet sheet = exported(view);
        List<String> first = texts(sheet, 1);
        for (String[] expected : new String[][] {{"*(勿改勿删)明细ID", "501"}, {"index", "Quality"},
            {"bizstatus", "待评标"}, {"score", "3.1416"}, {"isdeduct", "是"}}) {
            assertEquals(expected[1], first.get(column(sheet, 0, expected[0])), expected[0]);
        }
        int value = column(sheet, 0, "*value");
        // Sheet row 1 is detail 501 and sheet row 2 is detail 502. Only 501 takes the value, and
        // 502's status is reported against 1-based row 3.
        cells(sheet, 1, value, "8");
        cells(sheet, 2, value, "8");
        upload(view, "tbmain", sheet);
        assertEquals("8", view.getModel().getEntryRowEntity("score_entry", 0).getString("value"));
        assertEquals("", view.getModel().getEntryRowEntity("score_entry", 1).getString("value"));
        assertTrue(view.getLastMessage().contains("第3行：任务状态为已评标，不能导入"), view.getLastMessage());
        // 300 ASCII characters make 300 bytes, above the 255-byte limit reported for 1-based row
        // 2.
        char[] note = new char[300];
        Arrays.fill(note, 'x');
        cells(sheet, 1, column(sheet, 0, "note"), new String(note));
        upload(view, "tbmain", sheet);
        assertTrue(view.getLastMessage().contains("第2行：属性“note”长度不能超过255字节。"), view.getLastMessage());
    }

    /** Configures the supplier entry of the component: each field's key, then its flags. */
    private static void config(String compKey, String... fields) {
        DynamicObject config = build("pds_compconfig", "compkey", compKey);
        for (String field : fields) {
            String[] parts = field.split(":");
            DynamicObject row = row(config, "entryentity", "entrykey", "entrysupplier", "fieldkey", parts[0],
                    "fieldname", parts[0]);
            for (String flag : new String[] {"isexport", "isimport", "iseditable", "ismustinput"}) {
                row.set(flag, parts[1].contains(flag.substring(2, 4)));
            }
        }
        store(config);
    }

    private static DynamicObject supplier(String number, Object... values) {
        DynamicObject supplier = build("bd_supplier", "number", number, "name", "Name " + number, "enable", 1,
                "societycreditcode", "CC" + number);
        row(supplier, "entry_linkman", "contactperson", "Li " + number, "phone", "123", "isdefault", true);
        // The values are applied after the defaults, so enable 0 or a status overrides the built
        // supplier before it is stored.
        return store(supplier, values);
    }

    private FormView suppliers(String parentEntity, String compKey, IFormPlugin plugin) {
        // supname is exported and editable but not imported, so its value always comes from the
        // supplier found by code.
        config(compKey, "supplier:exim", "suppliertype:exim", "supname:exed", "isaptitude:exim");
        FormView parent = Host.openBill(parentEntity, save(parentEntity).getPkValue());
        DynamicObject comp = build(compKey);
        row(comp, "entrysupplier", "supplier", supplier("S000"), "suppliertype", "bd_supplier", "supname", "Name S000",
                "isaptitude", "");
        return open(comp, parent, plugin);
    }

    @Test
    void supplierImportReplacesTheRowsWithSuppliersFoundByCode() throws IOException {
        supplier("S001");
        supplier("S002", "enable", 0);
        FormView view = suppliers("src_project", "src_projectsupplier", new SrcSupplierImportPlugin());

        view.getControl("advcontoolbarap").fireItemClick("exporttpl", "exporttpl");
        assertTrue(view.getDownloadUrl().contains("项目启动_选择供应商_"), view.getDownloadUrl());
        Sheet sheet = exported(view);
        assertTrue(sheet.getRow(0).getCell(0).toString().startsWith("注意事项"));
        assertEquals(Arrays.asList("S000", "bd_supplier", "Name S000"), texts(sheet, 2).subList(0, 3));
        assertEquals(IndexedColors.YELLOW.getIndex(), sheet.getRow(1).getCell(2).getCellStyle()
                .getFillForegroundColor());
        assertNotEquals(IndexedColors.YELLOW.getIndex(), sheet.getRow(1).getCell(0).getCellStyle()
                .getFillForegroundColor());
        cells(sheet, 2, 0, "S001", 2, "");
        cells(sheet, 3, 0, "S002", 1, "bd_supplier");
        upload(view, "advcontoolbarap", sheet);

        assertEquals(1, view.getModel().getEntryRowCount("entrysupplier"));
        DynamicObject row = view.getModel().getEntryRowEntity("entrysupplier", 0);
        assertEquals("S001", row.getDynamicObject("supplier").getString("number"));
        assertEquals(Arrays.asList("Name S001", "CCS001", "Li S001"), Arrays.asList(row.getString("supname"),
                row.getString("societycreditcode"), row.getString("linkman")));
        assertTrue(view.getLastMessage().contains("第4行"), view.getLastMessage());
    }

    @Test
    void supplierSelectImportRefusesBlockedSuppliersAndKeepsTheAptitudeText() throws IOException {
        supplier("S001");
        supplier("S002", "supplier_status", 880834131733251072L);
        FormView view = suppliers("src_selectsupplier", "src_selectsuppliercomp", new SrcSupplierSelectImportPlugin());

        view.getControl("suppliertoolbarap").fireItemClick("exporttpl", "exporttpl");
        assertTrue(view.getDownloadUrl().contains("供方入围_供方入围组件_"), view.getDownloadUrl());
        Sheet sheet = exported(view);
        cells(sheet, 2, 0, "S001", 3, "yes");
        cells(sheet, 3, 0, "S002", 1, "bd_supplier");
        upload(view, "suppliertoolbarap", sheet);

        assertEquals(1, view.getModel().getEntryRowCount("entrysupplier"));
        DynamicObject row = view.getModel().getEntryRowEntity("entrysupplier", 0);
        assertEquals("S001", row.getDynamicObject("supplier").getString("number"));
        assertEquals("Li S001", row.getString("linkman"));
        assertEquals("yes", row.getString("isaptitude"));
        assertTrue(view.getLastMessage().contains("第4行：“supplier”的值“S002”没有找到对应的基础资料。"),
                view.getLastMessage());
    }
}
