/* Replacement of the shared sourcing library: base of the Excel export/import plug-ins of a bill entry (template with header, comments and drop-downs; import into the entry with hooks). */
package kd.scm.pds.common.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * Base of the plug-ins that export an entry of a bill to Excel and import it back.
 * <p>
 * Export ({@link #exportData()}, toolbar item "exporttpl"): the columns come from
 * {@link #setColumn} and {@link #removeUnValidColumnKey}; {@link #setExcelHeader} writes the title
 * row (required columns marked "*" and coloured by {@link #setColumnTitleColor}) and then calls
 * {@link #setExcelHeaderCustom}, which may put rows above it; the comments of
 * {@link #addComment} go on the title cells, the lists of {@link #addCellRangeList} become
 * drop-downs of the data rows, and every entry row is written from {@link #getStratImportIndex()}
 * on through {@link #getRowVal}. The workbook is offered as a download.
 * <p>
 * Import (a file uploaded through a toolbar this plug-in listens to): the title row
 * ({@link #getTitleIndex()}) maps sheet columns to column keys (a "${key}" in a title, else the
 * title, else the position in the template's columns). {@link #beforeImport()} runs first. Each
 * data row is matched to an existing entry row by the unique columns ({@link #addUniqueColumn});
 * its cells are converted by {@link #getVal} (base data through {@link #getBdVal}) and checked by
 * {@link #isImport}. A matched row is updated in place, other rows are added when
 * {@link #isAddNew()}; {@link #afterImportOneRow} sees each accepted row. New rows are created
 * together ({@link #beforeBatchCreateNewEntry}, {@link #batchCreateNewEntryRow}), decimals get
 * their scale ({@link #getScale}), then {@link #afterImport()} runs and the outcome is shown.
 */
public abstract class AbstractBillImportEdit extends AbstractBillPlugIn implements UploadListener {

    /** Toolbar of the entry whose upload and item clicks the plug-in serves by default. */
    protected static final String KEY_ENTRY_TOOLBAR = "advcontoolbarap";

    /** Toolbar item that exports the template with the entry's rows. */
    protected static final String ITEM_EXPORTTPL = "exporttpl";

    /** Number of data rows that get the drop-down lists. */
    private static final int RANGE_LIST_ROWS = 1000;

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"};

    private static final String PROJECT = "scm-pds-common";

    private static final BdCache BD_CACHE = new BdCache();

    /** The template's columns while an export or import runs, so that hooks see the same list. */
    private List<String> templateColumnKeys;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control toolbar = getView().getControl(KEY_ENTRY_TOOLBAR);
        if (toolbar instanceof Toolbar) {
            ((Toolbar) toolbar).addUploadListener(this);
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (ITEM_EXPORTTPL.equals(evt.getItemKey())) {
            exportData();
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
    }

    /** Imports every uploaded file, in order. */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls == null) {
            return;
        }
        for (Object url : urls) {
            if (url != null) {
                importData(String.valueOf(url));
            }
        }
    }

    // ------------------------------------------------------------------ settings

    /** The entry that is exported and imported. */
    protected String getEntryKey() {
        return "entryentity";
    }

    /** The single column that identifies a row for updates; none by default. */
    protected String getUniqueColumnName() {
        return null;
    }

    /** Whether rows that match no entry row are added. */
    protected boolean isAddNew() {
        return true;
    }

    /** Sheet row of the first data row. */
    public int getStratImportIndex() {
        return 1;
    }

    /** Sheet row of the column titles: the row above the first data row. */
    protected int getTitleIndex() {
        return getStratImportIndex() - 1;
    }

    /** Required columns: "entry.column" (or a bare column key) to the label shown when it is empty. */
    protected Map<String, String> getMustInputProMap() {
        return new HashMap<String, String>(8);
    }

    /** Columns that are not properties of the entry, with their titles. */
    public Map<String, String> getCustomColumnMap() {
        return new HashMap<String, String>(8);
    }

    /** File name of the export, without extension: the entity's name and the time. */
    protected String getExportDataTitile() {
        String entityName = getModel().getDataEntityType().getName();
        Object displayName = getModel().getDataEntityType().getDisplayName();
        String title = displayName == null || displayName.toString().trim().isEmpty() ? entityName
                : displayName.toString();
        return title + '_' + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** Shared cache of base data looked up during imports. */
    protected BdCache getBdCache() {
        return BD_CACHE;
    }

    /** Seconds a cached base data lookup stays valid. */
    protected int getBdCacheExpireSeconds() {
        return 300;
    }

    // ------------------------------------------------------------------ columns and header

    /** Sets the columns of the template: the entry's plain fields, references and multi-select references. */
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        excelDataEntity.setColumnKeyList(ExcelUtil.getColumnKeys(getEntryRowType()));
    }

    /** Drops columns that are not properties of the entry. */
    protected void removeUnValidColumnKey(ExcelDataEntity excelDataEntity) {
        DynamicObjectType rowType = getEntryRowType();
        List<String> columnKeys = new ArrayList<String>(excelDataEntity.getColumnKeyList());
        columnKeys.removeIf(column -> rowType.getProperty(column) == null);
        excelDataEntity.setColumnKeyList(columnKeys);
    }

    /**
     * Writes the title row: the custom title or the property's display name of each column, "*"
     * before required ones (then coloured), "${key}" after each when the entity asks for it; then
     * lets {@link #setExcelHeaderCustom} finish the header.
     */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        Map<String, String> customColumnMap = getCustomColumnMap();
        Map<String, String> mustInputProMap = getMustInputProMap();
        List<String> titles = new ArrayList<String>();
        List<Integer> mustInputIndexList = new ArrayList<Integer>();
        List<String> columnKeys = excelDataEntity.getColumnKeyList();
        for (int i = 0; i < columnKeys.size(); i++) {
            String column = columnKeys.get(i);
            StringBuilder title = new StringBuilder();
            if (isMustInput(mustInputProMap, column)) {
                title.append('*');
                mustInputIndexList.add(i);
            }
            title.append(getColumnTitle(customColumnMap, column));
            if (excelDataEntity.isAddColumnKeyToHeader()) {
                title.append("${").append(column).append('}');
            }
            titles.add(title.toString());
        }
        excelDataEntity.setExcelHeader(titles);
        setColumnTitleColor(excelDataEntity, mustInputIndexList);
        setExcelHeaderCustom(excelDataEntity, columnKeys);
    }

    /** Hook to add to the written header (rows above it, hidden columns); nothing by default. */
    public void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleKeyList)
            throws IOException {
    }

    /** Gives the titles of the required columns the style of {@link #getCellStyle}. */
    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
        CellStyle style = getCellStyle(excelDataEntity);
        for (Integer colIndex : mustInputIndexList) {
            try {
                excelDataEntity.setStyle(0, 0, colIndex, style, 4000);
            } catch (IOException e) {
                BizLog.log(e.getMessage());
            }
        }
    }

    /** Style of a required column's title: bold red text. */
    protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
        CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
        Font font = excelDataEntity.getWorkbook().createFont();
        font.setBold(true);
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    /** Comments of the title cells, by column key: how base data columns are matched. */
    protected void addComment(Map<String, String> commentMap) {
        for (String column : getTemplateColumnKeys()) {
            if (getBdKey(column) == null) {
                continue;
            }
            String bdPro = getBdPro(column);
            if ("number".equals(bdPro)) {
                commentMap.put(column, ResManager.loadKDString("请输入编码。", "AbstractBillImportEdit_0", PROJECT));
            } else if ("name".equals(bdPro)) {
                commentMap.put(column, ResManager.loadKDString("请输入名称。", "AbstractBillImportEdit_1", PROJECT));
            }
        }
    }

    /** Drop-down values of columns, by column key: yes/no for check boxes. */
    protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
        for (String column : getTemplateColumnKeys()) {
            IDataEntityProperty pro = findPro(column);
            if (pro != null && Boolean.class.equals(pro.getPropertyType())) {
                List<String> yesNo = new ArrayList<String>(2);
                yesNo.add(getYes());
                yesNo.add(getNo());
                cellRangeListMap.put(column, yesNo);
            }
        }
    }

    // ------------------------------------------------------------------ export

    /** Exports the template with the entry's rows and offers it as a download. */
    protected void exportData() {
        try {
            ExcelDataEntity excelDataEntity = buildTemplate();
            writeBody(excelDataEntity);
            ExcelUtil.exportExcel(getView(), excelDataEntity);
        } catch (IOException e) {
            BizLog.log("export failed: " + e.getMessage());
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("导出失败：%s", "AbstractBillImportEdit_2", PROJECT), e.getMessage()));
        } finally {
            templateColumnKeys = null;
        }
    }

    private ExcelDataEntity buildTemplate() throws IOException {
        ExcelDataEntity excelDataEntity = new ExcelDataEntity();
        excelDataEntity.createSheet();
        excelDataEntity.setEntityKey(getModel().getDataEntityType().getName());
        excelDataEntity.setEntryKey(getEntryKey());
        excelDataEntity.setFileName(getExportDataTitile() + ".xlsx");
        setColumn(excelDataEntity);
        removeUnValidColumnKey(excelDataEntity);
        templateColumnKeys = new ArrayList<String>(excelDataEntity.getColumnKeyList());
        setExcelHeader(excelDataEntity, getModel());
        Map<String, String> commentMap = new LinkedHashMap<String, String>();
        addComment(commentMap);
        writeComments(excelDataEntity, commentMap);
        Map<String, List<String>> cellRangeListMap = new LinkedHashMap<String, List<String>>();
        addCellRangeList(cellRangeListMap);
        writeRangeLists(excelDataEntity, cellRangeListMap);
        return excelDataEntity;
    }

    private void writeComments(ExcelDataEntity excelDataEntity, Map<String, String> commentMap) {
        if (commentMap.isEmpty()) {
            return;
        }
        Workbook workbook = excelDataEntity.getWorkbook();
        Sheet sheet = workbook.getSheetAt(0);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        CreationHelper factory = workbook.getCreationHelper();
        int titleIndex = getTitleIndex();
        Row titleRow = sheet.getRow(titleIndex) == null ? sheet.createRow(titleIndex) : sheet.getRow(titleIndex);
        List<String> columnKeys = excelDataEntity.getColumnKeyList();
        for (Map.Entry<String, String> comment : commentMap.entrySet()) {
            int colIndex = columnKeys.indexOf(comment.getKey());
            if (colIndex < 0 || comment.getValue() == null) {
                continue;
            }
            Cell cell = titleRow.getCell(colIndex) == null ? titleRow.createCell(colIndex) : titleRow.getCell(colIndex);
            ClientAnchor anchor = factory.createClientAnchor();
            anchor.setCol1(colIndex);
            anchor.setCol2(colIndex + 3);
            anchor.setRow1(titleIndex);
            anchor.setRow2(titleIndex + 4);
            Comment cellComment = drawing.createCellComment(anchor);
            cellComment.setString(factory.createRichTextString(comment.getValue()));
            cell.setCellComment(cellComment);
        }
    }

    private void writeRangeLists(ExcelDataEntity excelDataEntity, Map<String, List<String>> cellRangeListMap) {
        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(0);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        List<String> columnKeys = excelDataEntity.getColumnKeyList();
        int firstRow = getStratImportIndex();
        for (Map.Entry<String, List<String>> rangeList : cellRangeListMap.entrySet()) {
            int colIndex = columnKeys.indexOf(rangeList.getKey());
            if (colIndex < 0 || rangeList.getValue() == null || rangeList.getValue().isEmpty()) {
                continue;
            }
            DataValidationConstraint constraint =
                    helper.createExplicitListConstraint(rangeList.getValue().toArray(new String[0]));
            CellRangeAddressList range =
                    new CellRangeAddressList(firstRow, firstRow + RANGE_LIST_ROWS - 1, colIndex, colIndex);
            DataValidation validation = helper.createValidation(constraint, range);
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
    }

    private void writeBody(ExcelDataEntity excelDataEntity) {
        List<String> columnKeys = excelDataEntity.getColumnKeyList();
        int firstRow = getStratImportIndex();
        int rowCount = getModel().getEntryRowCount(getEntryKey());
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = getModel().getEntryRowEntity(getEntryKey(), i);
            List<String> values = new ArrayList<String>(columnKeys.size());
            for (String column : columnKeys) {
                Object val = getRowVal(row, column, i);
                values.add(val == null ? "" : toText(column, val));
            }
            excelDataEntity.createRow(0, firstRow + i);
            excelDataEntity.setRowValue(0, values, firstRow + i);
        }
    }

    /** The text a row's column is exported as: references by {@link #getBdPro}, yes/no, plain numbers. */
    public Object getRowVal(DynamicObject col, String column, int i) {
        Object val = getRowValByColumn(col, column, i);
        return val == null ? "" : toText(column, val);
    }

    /** The row's value of the column (a dotted column reads a path). */
    protected Object getRowValByColumn(DynamicObject col, String column, int index) {
        return col == null ? null : col.get(column);
    }

    private String toText(String column, Object val) {
        if (val == null) {
            return "";
        }
        if (val instanceof DynamicObject) {
            Object bdVal = ((DynamicObject) val).get(getBdPro(column));
            return bdVal == null ? "" : bdVal.toString();
        }
        if (val instanceof DynamicObjectCollection) {
            StringBuilder text = new StringBuilder();
            for (DynamicObject item : (DynamicObjectCollection) val) {
                Object ref = item.get("fbasedataid");
                String itemText = toText(column, ref == null ? item : ref);
                if (itemText.isEmpty()) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append('，');
                }
                text.append(itemText);
            }
            return text.toString();
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).stripTrailingZeros().toPlainString();
        }
        if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue() ? getYes() : getNo();
        }
        if (val instanceof Date) {
            return new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) val);
        }
        return val.toString();
    }

    // ------------------------------------------------------------------ import

    /** Imports the workbook at this path or URL into the entry and shows the outcome. */
    protected void importData(String url) {
        Workbook workbook;
        try {
            workbook = ExcelUtil.openWorkbook(url);
        } catch (IOException | RuntimeException e) {
            BizLog.log("import failed: " + e.getMessage());
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("引入文件读取失败：%s", "AbstractBillImportEdit_3", PROJECT), e.getMessage()));
            return;
        }
        try {
            Sheet sheet = workbook.getSheetAt(0);
            Map<Integer, String> sheetColumns = getSheetColumns(sheet);
            if (sheetColumns.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("引入文件中没有可引入的列，请按引出的模板维护数据。",
                        "AbstractBillImportEdit_4", PROJECT));
                return;
            }
            beforeImport();
            new ImportRun(sheetColumns).run(sheet);
        } finally {
            templateColumnKeys = null;
        }
    }

    /** Hook that runs once the file is read and before its rows are imported. */
    protected void beforeImport() {
    }

    /** Adds the columns that identify the entry row a sheet row updates. */
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        String uniqueColumn = getUniqueColumnName();
        if (uniqueColumn != null && !uniqueColumn.trim().isEmpty()) {
            uniqueColumnList.add(uniqueColumn);
        }
    }

    /**
     * The value a cell gives the column: base data as its id (through {@link #getBdVal}), several
     * base data ("，"-separated) as a list of ids, numbers, yes/no, dates or text, as the entry's
     * property holds them. A blank cell, or a value that does not convert, gives null; the latter
     * adds a line to msg.
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        if (val == null || (val instanceof String && ((String) val).trim().isEmpty())) {
            return null;
        }
        String text = rawText(val);
        IDataEntityProperty pro = findPro(column);
        if (pro == null) {
            return val instanceof String ? text : val;
        }
        String bdKey = getBdKey(column);
        if (ExcelUtil.isMultiBasedata(pro)) {
            return getMulBdVal(column, bdKey, text, msg);
        }
        if (bdKey != null) {
            Object bdVal = getBdVal(column, bdKey, text);
            if (isZeroId(bdVal)) {
                appendNotFound(column, text, msg);
                return null;
            }
            return bdVal;
        }
        return convert(column, pro.getPropertyType(), val, text, msg);
    }

    private Object getMulBdVal(String column, String bdKey, String text, StringBuilder msg) {
        List<Object> ids = new ArrayList<Object>();
        for (String part : text.split("[，,;；]")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            Object id = bdKey == null ? item : getBdVal(column, bdKey, item);
            if (isZeroId(id)) {
                appendNotFound(column, item, msg);
                return null;
            }
            ids.add(id);
        }
        return ids.isEmpty() ? null : ids;
    }

    private Object convert(String column, Class<?> type, Object val, String text, StringBuilder msg) {
        try {
            if (BigDecimal.class.equals(type) || Double.class.equals(type) || Float.class.equals(type)) {
                return new BigDecimal(text.replace(",", ""));
            }
            if (Long.class.equals(type)) {
                return new BigDecimal(text.replace(",", "")).longValueExact();
            }
            if (Integer.class.equals(type) || Short.class.equals(type)) {
                return new BigDecimal(text.replace(",", "")).intValueExact();
            }
        } catch (ArithmeticException | NumberFormatException e) {
            msg.append(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”不是有效的数字。", "AbstractBillImportEdit_5",
                    PROJECT), getColumnTitle(getCustomColumnMap(), column), text)).append('\n');
            return null;
        }
        if (Boolean.class.equals(type)) {
            Boolean bool = toBoolean(text);
            if (bool == null) {
                msg.append(String.format(ResManager.loadKDString("“%1$s”只能填写“%2$s”或“%3$s”。", "AbstractBillImportEdit_6",
                        PROJECT), getColumnTitle(getCustomColumnMap(), column), getYes(), getNo())).append('\n');
            }
            return bool;
        }
        if (Date.class.isAssignableFrom(type)) {
            Date date = val instanceof Date ? (Date) val : toDate(text);
            if (date == null) {
                msg.append(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”不是有效的日期。", "AbstractBillImportEdit_7",
                        PROJECT), getColumnTitle(getCustomColumnMap(), column), text)).append('\n');
            }
            return date;
        }
        return text;
    }

    /** The property of the base data that a column's cell names: the code (number) by default. */
    protected String getBdPro(String column) {
        return "number";
    }

    /** The base data entity a column refers to (from the entry's property), or null. */
    protected String getBdKey(String column) {
        IDataEntityProperty pro = findPro(column);
        if (pro instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) pro).getDynamicCollectionItemPropertyType();
            pro = itemType == null ? null : itemType.getProperty("fbasedataid");
        }
        if (pro instanceof DynamicProperty) {
            String refEntity = ((DynamicProperty) pro).getRefEntity();
            return refEntity == null || refEntity.trim().isEmpty() ? null : refEntity;
        }
        return null;
    }

    /**
     * The id of the base data whose {@link #getBdPro} property equals the value: null for a blank
     * value, 0L when none matches.
     */
    protected Object getBdVal(String column, String bdKey, Object val) {
        if (val == null || String.valueOf(val).trim().isEmpty()) {
            return null;
        }
        String bdPro = getBdPro(column);
        String cacheKey = "import_" + bdKey + '_' + bdPro + '_' + String.valueOf(val).trim();
        Object cached = getBdCache().get(cacheKey, Object.class);
        if (cached != null) {
            return cached;
        }
        DynamicObject bdObj = queryBaseData(column, bdKey, bdPro, val);
        if (bdObj == null) {
            return 0L;
        }
        Object id = bdObj.get("id");
        getBdCache().put(cacheKey, id, getBdCacheExpireSeconds());
        return id;
    }

    /** The first base data of the entity whose property equals the value (id and that property). */
    protected DynamicObject queryBaseData(String column, String bdKey, String bdPro, Object val) {
        String selectFields = "id".equals(bdPro) ? "id" : "id," + bdPro;
        QFilter filter = new QFilter(bdPro, "=", String.valueOf(val).trim());
        return QueryServiceHelper.queryOne(bdKey, selectFields, filter.toArray());
    }

    /**
     * Whether a sheet row may be imported. Checks the required columns ({@link #getMustInputProMap})
     * against the imported values (for an update, the row's current value also counts).
     */
    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg,
            Map<String, Object> importDataMap) {
        if (!isUpdate && !isAddNew()) {
            rowMsg.append(ResManager.loadKDString("没有找到可更新的分录行。", "AbstractBillImportEdit_8", PROJECT));
            return false;
        }
        boolean valid = true;
        for (Map.Entry<String, String> mustInput : getMustInputProMap().entrySet()) {
            String column = toColumnKey(mustInput.getKey());
            if (column == null) {
                continue;
            }
            Object value = importDataMap.get(column);
            if (isBlank(value) && isUpdate && updateRowIndex != null) {
                value = getModel().getEntryRowEntity(getEntryKey(), updateRowIndex).get(column);
            }
            if (isBlank(value)) {
                rowMsg.append(String.format(ResManager.loadKDString("%s不能为空。", "AbstractBillImportEdit_9", PROJECT),
                        mustInput.getValue())).append('\n');
                valid = false;
            }
        }
        return valid;
    }

    /** Hook for each accepted sheet row, with its values in ts at rowIndex. */
    protected void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {
    }

    /** Hook before the new rows are created; successCount counts all accepted rows. */
    public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {
    }

    /** Creates the new entry rows; false (and a line in msgSb) when that fails. */
    public boolean batchCreateNewEntryRow(TableValueSetter ts, StringBuilder msgSb) {
        try {
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(getEntryKey(), ts);
            return true;
        } catch (RuntimeException e) {
            msgSb.append(String.format(ResManager.loadKDString("新增分录行失败：%s", "AbstractBillImportEdit_10", PROJECT),
                    e.getMessage())).append('\n');
            return false;
        }
    }

    /** Hook after all rows are imported and scaled. */
    protected void afterImport() {
    }

    /** The currency whose precision decides amounts and prices of a row: the row's, else the bill's. */
    protected DynamicObject getCurrency(int index) {
        IDataModel model = getModel();
        if (index >= 0 && index < model.getEntryRowCount(getEntryKey())) {
            DynamicObject row = model.getEntryRowEntity(getEntryKey(), index);
            if (row.get("currency") != null) {
                return row.getDynamicObject("currency");
            }
        }
        DynamicObject bill = model.getDataEntity();
        return bill.get("currency") == null ? null : bill.getDynamicObject("currency");
    }

    /**
     * Decimal places of an imported decimal: the currency's price precision for prices, its
     * amount precision for amounts; -1 (kept as entered) otherwise.
     */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        String key = column.toLowerCase();
        String precisionKey = key.contains("price") ? "priceprecision" : key.contains("amount") ? "amtprecision" : null;
        if (precisionKey == null) {
            return -1;
        }
        DynamicObject currency = getCurrency(rowIndex);
        if (currency == null || currency.get(precisionKey) == null) {
            return -1;
        }
        return currency.getInt(precisionKey);
    }

    /** The entry's property of a column, or null. */
    protected IDataEntityProperty findPro(String column) {
        return getEntryRowType().getProperty(column);
    }

    // ------------------------------------------------------------------ helpers

    private DynamicObjectType getEntryRowType() {
        return getModel().getEntryEntity(getEntryKey()).getDynamicObjectType();
    }

    private List<String> getTemplateColumnKeys() {
        if (templateColumnKeys != null) {
            return templateColumnKeys;
        }
        ExcelDataEntity columns = new ExcelDataEntity();
        columns.setEntityKey(getModel().getDataEntityType().getName());
        columns.setEntryKey(getEntryKey());
        setColumn(columns);
        removeUnValidColumnKey(columns);
        return columns.getColumnKeyList();
    }

    private String getColumnTitle(Map<String, String> customColumnMap, String column) {
        String custom = customColumnMap.get(column);
        return custom != null ? custom : ExcelUtil.getDisplayName(findPro(column), column);
    }

    private boolean isMustInput(Map<String, String> mustInputProMap, String column) {
        return mustInputProMap.containsKey(getEntryKey() + '.' + column) || mustInputProMap.containsKey(column);
    }

    /** The column of a required-field key: "entry.column" of this entry, or a bare key. */
    private String toColumnKey(String mustInputKey) {
        int dot = mustInputKey.indexOf('.');
        if (dot < 0) {
            return mustInputKey;
        }
        return getEntryKey().equals(mustInputKey.substring(0, dot)) ? mustInputKey.substring(dot + 1) : null;
    }

    /**
     * Sheet column index to column key, from the title row: "${key}" in a title, else a title equal
     * to a template column's title or key (leading "*" ignored), else the template column at the
     * same position.
     */
    private Map<Integer, String> getSheetColumns(Sheet sheet) {
        Map<Integer, String> sheetColumns = new LinkedHashMap<Integer, String>();
        Row titleRow = sheet.getRow(getTitleIndex());
        if (titleRow == null) {
            return sheetColumns;
        }
        List<String> templateColumns = getTemplateColumnKeys();
        templateColumnKeys = templateColumns;
        Map<String, String> customColumnMap = getCustomColumnMap();
        Map<String, String> titleToColumn = new HashMap<String, String>();
        for (String column : templateColumns) {
            titleToColumn.put(getColumnTitle(customColumnMap, column), column);
            titleToColumn.put(column, column);
        }
        Set<String> used = new HashSet<String>();
        for (int c = 0; c < titleRow.getLastCellNum(); c++) {
            Object title = readCell(titleRow.getCell(c));
            if (title == null) {
                continue;
            }
            String text = title.toString().trim();
            String column = null;
            int keyStart = text.indexOf("${");
            if (keyStart >= 0 && text.endsWith("}")) {
                column = text.substring(keyStart + 2, text.length() - 1);
            }
            if (column == null) {
                column = titleToColumn.get(text.replaceFirst("^\\*+", ""));
            }
            if ((column == null || used.contains(column)) && c < templateColumns.size()) {
                column = templateColumns.get(c);
            }
            if (column != null && !used.contains(column)) {
                sheetColumns.put(c, column);
                used.add(column);
            }
        }
        return sheetColumns;
    }

    /** A cell's value: text, a date, or a number as plain text; null when blank. */
    private static Object readCell(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                String text = cell.getStringCellValue();
                return text == null || text.trim().isEmpty() ? null : text.trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return null;
        }
    }

    private String getYes() {
        return ResManager.loadKDString("是", "AbstractBillImportEdit_11", PROJECT);
    }

    private String getNo() {
        return ResManager.loadKDString("否", "AbstractBillImportEdit_12", PROJECT);
    }

    private Boolean toBoolean(String text) {
        String value = text.trim().toLowerCase();
        if (getYes().equals(value) || "true".equals(value) || "1".equals(value) || "y".equals(value)
                || "yes".equals(value)) {
            return Boolean.TRUE;
        }
        if (getNo().equals(value) || "false".equals(value) || "0".equals(value) || "n".equals(value)
                || "no".equals(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static Date toDate(String text) {
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            try {
                return parser.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    private void appendNotFound(String column, String text, StringBuilder msg) {
        msg.append(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”没有找到对应的基础资料。", "AbstractBillImportEdit_13",
                PROJECT), getColumnTitle(getCustomColumnMap(), column), text)).append('\n');
    }

    /** Whether a base-data value read from a cell is an id of 0 (no match); null is not. */
    protected static boolean isZeroId(Object id) {
        if (id == null) {
            return false;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return "0".equals(id.toString().trim());
    }

    private static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof DynamicObjectCollection || value instanceof List) {
            return ((List<?>) value).isEmpty();
        }
        if (value instanceof Long) {
            return ((Long) value).longValue() == 0L;
        }
        return value.toString().trim().isEmpty();
    }

    private String rawText(Object raw) {
        if (raw == null) {
            return "";
        }
        return raw instanceof Date ? new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) raw) : raw.toString().trim();
    }

    /** One import of a sheet: matches, converts, checks and writes its rows. */
    private final class ImportRun {

        private final Map<Integer, String> sheetColumns;
        private final List<String> uniqueColumns = new ArrayList<String>();
        private final Map<String, Integer> rowIndexByKey = new HashMap<String, Integer>();
        private final Set<String> customColumns;
        private final TableValueSetter newRows = new TableValueSetter();
        private final TableValueSetter updatedRows = new TableValueSetter();
        private final Set<Integer> touchedRows = new LinkedHashSet<Integer>();
        private final StringBuilder errors = new StringBuilder();
        private int newCount;
        private int updateCount;
        private int successCount;
        private int failCount;

        ImportRun(Map<Integer, String> sheetColumns) {
            this.sheetColumns = sheetColumns;
            this.customColumns = getCustomColumnMap().keySet();
            List<String> unique = new ArrayList<String>();
            addUniqueColumn(unique);
            for (String column : unique) {
                if (sheetColumns.containsValue(column) && !uniqueColumns.contains(column)) {
                    uniqueColumns.add(column);
                }
            }
            if (!uniqueColumns.isEmpty()) {
                int rowCount = getModel().getEntryRowCount(getEntryKey());
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject row = getModel().getEntryRowEntity(getEntryKey(), i);
                    List<Object> keyParts = new ArrayList<Object>();
                    for (String column : uniqueColumns) {
                        Object val = getRowVal(row, column, i);
                        keyParts.add(val == null ? "" : String.valueOf(val).trim());
                    }
                    rowIndexByKey.putIfAbsent(joinKey(keyParts), i);
                }
            }
        }

        void run(Sheet sheet) {
            int baseRowCount = getModel().getEntryRowCount(getEntryKey());
            for (int r = getStratImportIndex(); r <= sheet.getLastRowNum(); r++) {
                importRow(sheet.getRow(r), r, baseRowCount);
            }
            finish();
        }

        private void importRow(Row sheetRow, int sheetRowIndex, int baseRowCount) {
            if (sheetRow == null) {
                return;
            }
            Map<String, Object> rawMap = new LinkedHashMap<String, Object>();
            boolean blank = true;
            for (Map.Entry<Integer, String> sheetColumn : sheetColumns.entrySet()) {
                Object raw = readCell(sheetRow.getCell(sheetColumn.getKey()));
                rawMap.put(sheetColumn.getValue(), raw);
                blank &= raw == null;
            }
            if (blank) {
                return;
            }
            Integer updateRowIndex = findRow(rawMap);
            boolean isUpdate = updateRowIndex != null;
            if (isUpdate) {
                getModel().setEntryCurrentRowIndex(getEntryKey(), updateRowIndex);
            }
            int index = isUpdate ? updateRowIndex : baseRowCount + newCount;
            StringBuilder rowMsg = new StringBuilder();
            Map<String, Object> importDataMap = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> raw : rawMap.entrySet()) {
                if (raw.getValue() == null && customColumns.contains(raw.getKey())) {
                    continue;
                }
                Object val = getVal(raw.getKey(), index, raw.getValue(), rowMsg);
                if (val != null) {
                    importDataMap.put(raw.getKey(), val);
                }
            }
            if (importDataMap.isEmpty() && rowMsg.length() == 0) {
                return;
            }
            boolean accepted = isImport(isUpdate, updateRowIndex, rowMsg, importDataMap) && rowMsg.length() == 0;
            if (!isUpdate && !isAddNew()) {
                accepted = false;
                if (rowMsg.length() == 0) {
                    rowMsg.append(ResManager.loadKDString("没有找到可更新的分录行。", "AbstractBillImportEdit_8", PROJECT));
                }
            }
            if (!accepted) {
                failCount++;
                errors.append(String.format(ResManager.loadKDString("第%1$d行：%2$s", "AbstractBillImportEdit_14", PROJECT),
                        sheetRowIndex + 1, rowMsg.toString().trim().replace("\n", "；"))).append('\n');
                return;
            }
            successCount++;
            if (isUpdate) {
                updateRow(updateRowIndex, importDataMap);
            } else {
                for (Map.Entry<String, Object> value : importDataMap.entrySet()) {
                    newRows.set(value.getKey(), value.getValue(), newCount);
                }
                afterImportOneRow(newRows, newCount, false);
                newCount++;
            }
        }

        private Integer findRow(Map<String, Object> rawMap) {
            if (uniqueColumns.isEmpty()) {
                return null;
            }
            List<Object> keyParts = new ArrayList<Object>();
            for (String column : uniqueColumns) {
                keyParts.add(rawText(rawMap.get(column)));
            }
            return rowIndexByKey.get(joinKey(keyParts));
        }

        private void updateRow(int rowIndex, Map<String, Object> importDataMap) {
            for (Map.Entry<String, Object> value : importDataMap.entrySet()) {
                updatedRows.set(value.getKey(), value.getValue(), updateCount);
            }
            afterImportOneRow(updatedRows, updateCount, true);
            Set<String> keys = new LinkedHashSet<String>(importDataMap.keySet());
            keys.addAll(sheetColumns.values());
            for (IDataEntityProperty property : getEntryRowType().getProperties()) {
                if (!(property instanceof DynamicCollectionProperty) || ExcelUtil.isMultiBasedata(property)) {
                    keys.add(property.getName());
                }
            }
            getModel().beginInit();
            try {
                for (String key : keys) {
                    Object value = updatedRows.get(key, updateCount);
                    if (value != null) {
                        getModel().setValue(key, value, rowIndex);
                    }
                }
            } finally {
                getModel().endInit();
            }
            touchedRows.add(rowIndex);
            updateCount++;
        }

        private void finish() {
            beforeBatchCreateNewEntry(newRows, successCount);
            if (newCount > 0) {
                int before = getModel().getEntryRowCount(getEntryKey());
                StringBuilder createMsg = new StringBuilder();
                if (batchCreateNewEntryRow(newRows, createMsg)) {
                    int after = getModel().getEntryRowCount(getEntryKey());
                    for (int i = Math.max(before, after - newCount); i < after; i++) {
                        touchedRows.add(i);
                    }
                } else {
                    errors.append(createMsg);
                    successCount -= newCount;
                    failCount += newCount;
                }
            }
            applyScale();
            afterImport();
            getView().updateView(getEntryKey());
            showResult();
        }

        private void applyScale() {
            int rowCount = getModel().getEntryRowCount(getEntryKey());
            getModel().beginInit();
            try {
                for (Integer rowIndex : touchedRows) {
                    if (rowIndex >= rowCount) {
                        continue;
                    }
                    DynamicObject row = getModel().getEntryRowEntity(getEntryKey(), rowIndex);
                    for (String column : sheetColumns.values()) {
                        Object value = row.get(column);
                        if (!(value instanceof BigDecimal)) {
                            continue;
                        }
                        int scale = getScale(row, column, rowIndex);
                        if (scale >= 0 && ((BigDecimal) value).scale() != scale) {
                            getModel().setValue(column, ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP),
                                    rowIndex);
                        }
                    }
                }
            } finally {
                getModel().endInit();
            }
        }

        private void showResult() {
            if (failCount == 0 && successCount == 0) {
                getView().showTipNotification(ResManager.loadKDString("引入文件中没有可引入的数据。", "AbstractBillImportEdit_15", PROJECT));
            } else if (failCount == 0) {
                getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("引入成功%1$d条。", "AbstractBillImportEdit_16", PROJECT), successCount));
            } else {
                getView().showMessage(String.format(
                        ResManager.loadKDString("引入成功%1$d条，失败%2$d条。", "AbstractBillImportEdit_17", PROJECT),
                        successCount, failCount) + '\n' + errors.toString().trim());
            }
        }

        private String joinKey(List<Object> parts) {
            StringBuilder key = new StringBuilder();
            for (Object part : parts) {
                key.append(part).append('\u0001');
            }
            return key.toString();
        }
    }

    /** A small in-memory cache whose entries expire. */
    public static final class BdCache {

        private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

        /** The cached value when present, not expired and of the type; else null. */
        public <T> T get(String key, Class<T> type) {
            Object[] entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (System.currentTimeMillis() > (Long) entry[1]) {
                entries.remove(key);
                return null;
            }
            return type.isInstance(entry[0]) ? type.cast(entry[0]) : null;
        }

        public void put(String key, Object value, int timeoutSeconds) {
            if (key == null || value == null) {
                return;
            }
            entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        public void remove(String key) {
            entries.remove(key);
        }
    }
}
