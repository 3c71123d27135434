/* Replacement of the shared SCM library: an xlsx workbook being built or read, with its entity, entry, columns and header. */
package kd.scm.common.util.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An Excel (xlsx) workbook together with what it is about: the entity and entry whose rows it
 * holds, the column keys in sheet order and the file name it is offered under.
 * Rows and cells are addressed by sheet index, row index and column index, all starting at 0.
 */
public class ExcelDataEntity {

    /** Column width used when a header is written, in 1/256 of a character. */
    private static final int DEFAULT_COLUMN_WIDTH = 4000;

    private Workbook workbook;
    private String fileName;
    private String entityKey;
    private String entryKey;
    private List<String> columnKeyList = new ArrayList<String>();
    private boolean addColumnKeyToHeader;

    public ExcelDataEntity() {
        this.workbook = new XSSFWorkbook();
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** Adds a sheet to the workbook and returns its index. */
    public int createSheet() {
        Sheet sheet = workbook.createSheet();
        return workbook.getSheetIndex(sheet);
    }

    /** Adds a sheet with this name (made safe for Excel) and returns its index. */
    public int createSheet(String sheetName) {
        String safeName = org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(sheetName);
        Sheet sheet = workbook.getSheet(safeName) == null ? workbook.createSheet(safeName) : workbook.createSheet();
        return workbook.getSheetIndex(sheet);
    }

    public Sheet getSheet(int sheetIndex) {
        while (workbook.getNumberOfSheets() <= sheetIndex) {
            workbook.createSheet();
        }
        return workbook.getSheetAt(sheetIndex);
    }

    /**
     * Makes an empty row at rowIndex. When the sheet already has rows there, they move one row down
     * (with their cells and styles), so that a row can be put above a written header. Merged
     * regions stay where the caller put them.
     */
    public Row createRow(int sheetIndex, int rowIndex) {
        Sheet sheet = getSheet(sheetIndex);
        int lastRow = sheet.getLastRowNum();
        if (sheet.getPhysicalNumberOfRows() > 0 && rowIndex <= lastRow) {
            List<CellRangeAddress> merged = new ArrayList<CellRangeAddress>(sheet.getMergedRegions());
            for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
                sheet.removeMergedRegion(i);
            }
            sheet.shiftRows(rowIndex, lastRow, 1, true, false);
            for (CellRangeAddress region : merged) {
                sheet.addMergedRegion(region);
            }
        }
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /** Writes the values into the row's cells from column 0 on; numbers become numeric cells. */
    public void setRowValue(int sheetIndex, List<?> values, int rowIndex) {
        if (values == null) {
            return;
        }
        Sheet sheet = getSheet(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int col = 0; col < values.size(); col++) {
            Cell cell = getOrCreateCell(row, col);
            Object value = values.get(col);
            if (value == null) {
                cell.setBlank();
            } else if (value instanceof Number && !(value instanceof java.math.BigDecimal)) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value instanceof java.math.BigDecimal) {
                cell.setCellValue(((java.math.BigDecimal) value).stripTrailingZeros().toPlainString());
            } else {
                cell.setCellValue(String.valueOf(value));
            }
        }
    }

    /**
     * Writes the titles into row 0 of sheet 0. Title cells get a bold font, and their columns a
     * readable width.
     */
    public void setExcelHeader(List<String> titles) {
        List<String> excelHeader = titles == null ? new ArrayList<String>() : titles;
        Sheet sheet = getSheet(0);
        Row row = sheet.getRow(0);
        if (row == null) {
            row = sheet.createRow(0);
        }
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        for (int col = 0; col < excelHeader.size(); col++) {
            Cell cell = getOrCreateCell(row, col);
            cell.setCellValue(excelHeader.get(col));
            cell.setCellStyle(style);
            sheet.setColumnWidth(col, DEFAULT_COLUMN_WIDTH);
        }
    }

    /**
     * Gives one cell a style and its column a width (1/256 of a character). The cell is made when
     * the row or cell does not exist yet.
     */
    public void setStyle(int sheetIndex, int rowIndex, int colIndex, CellStyle style, int width) throws IOException {
        if (rowIndex < 0 || colIndex < 0) {
            throw new IOException("Cell (" + rowIndex + ", " + colIndex + ") is outside the sheet.");
        }
        Sheet sheet = getSheet(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = getOrCreateCell(row, colIndex);
        cell.setCellStyle(style);
        if (width >= 0) {
            sheet.setColumnWidth(colIndex, width);
        }
    }

    private static Cell getOrCreateCell(Row row, int col) {
        Cell cell = row.getCell(col);
        return cell == null ? row.createCell(col) : cell;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList == null ? new ArrayList<String>() : columnKeyList;
    }

    /** Whether each header title carries its column key as "${key}", so that an import can map columns by key. */
    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }
}
