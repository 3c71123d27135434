/*
 * Builds and reads the Excel workbook used to export and re-import the supplier entry rows
 * (entrysupplier) of a child form opened from a parent bill. Export picks columns from the
 * parent's component configuration, writes a merged tip row with a red heading, and fills editable
 * but optional columns yellow. On import, supplier columns are resolved by lookup, and rows whose
 * supplier is missing, disabled or in a blocked status resolve to 0L. The entry is cleared first
 * when the parent is src_purlist or src_project. After import, each row's name, credit code,
 * contact and phone are refilled from the supplier tables. The column lists are loaded on first
 * use and cached in fields for the plugin's lifetime.
 */
package kd.scm.src.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCompConfigUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * @description:供应商导入
 **/
public class SrcSupplierImportPlugin extends AbstractBillImportEdit {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * The export title is two localized strings and a 14-digit yyyyMMddHHmmss timestamp, joined
     * with underscores.
     */
    protected String getExportDataTitile() {
        String entityKey = ResManager.loadKDString("项目启动", "SrcSupplierImportPlugin_1", "scm-src-formplugin");
        String importTableName = ResManager.loadKDString("选择供应商", "SrcSupplierImportPlugin_0", "scm-src-formplugin");
        return entityKey + '_' + importTableName + '_' + DateUtil.date2str(new Date(), "yyyyMMddHHmmss");

    }


    /**
     * 设置可编辑属性样式
     */
    private void setEditableProsStyle(ExcelDataEntity excelDataEntity) {
        // Both lists hold column positions within the export column list, not field keys, so they
        // can be passed straight to setStyle as column indexes.
        List<Integer> mustInputIndexPros = new ArrayList<>();
        List<Integer> isEditablePros = new ArrayList<>();
        // The getIsExportPros call in the loop condition fills isExportProsList before the body
        // reads that field directly; with no parent view, requireNonNull throws
        // NullPointerException.
        for (int i = 0; i < Objects.requireNonNull(getIsExportPros()).size(); i++) {
            if (Objects.requireNonNull(getMustInputIndexList()).contains(isExportProsList.get(i))) {
                mustInputIndexPros.add(i);
            }
        }
        for (int i = 0; i < Objects.requireNonNull(getIsExportPros()).size(); i++) {
            if (Objects.requireNonNull(getIsEditablePros()).contains(isExportProsList.get(i))) {
                isEditablePros.add(i);
            }
        }
        // The workbook creates one shared yellow style, and every qualifying column reuses it.
        CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.GENERAL);
        // Styling starts at the row index supplied by getTitleIndex, so the tip row above it keeps
        // its own green style.
        int startRow = getTitleIndex();
        for (int colIndex : isEditablePros) {
            // A column that is both editable and mandatory stays unfilled here, so yellow marks
            // only optional editable columns. For example, editable positions [1,3] and mandatory
            // [3] colour only column 1.
            if (colIndex >= 0 && !mustInputIndexPros.contains(colIndex)) {
                try {
                    excelDataEntity.setStyle(0, startRow, colIndex, style, 4000);
                } catch (IOException e) {
                    // A styling failure is logged and the loop moves on, so one bad column does
                    // not abort the export.
                    BizLog.log(e.getMessage());
                }
            }
        }
    }


    @Override
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        // The base header is written first; the yellow fill is applied to the header it produced.
        super.setExcelHeader(excelDataEntity, model);
        setEditableProsStyle(excelDataEntity);
    }

    @Override
    protected String getEntryKey() {
        return "entrysupplier";
    }

    @Override
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        // The export columns come from the parent's isexport configuration rather than from the
        // entry's full field list.
        excelDataEntity.setColumnKeyList(getIsExportPros());
    }

    protected void removeUnValidColumnKey(ExcelDataEntity excelDataEntity) {

    }

    @Override
    public void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleKeyList) throws IOException {
        // The tip row is added after the base custom header.
        super.setExcelHeaderCustom(excelDataEntity, columnTitleKeyList);
        setRowTips(excelDataEntity);
    }


    /**
     * Writes the instructions into cell (0,0), merged across every exported column, in a green,
     * wrapped cell.
     */
    public void setRowTips(ExcelDataEntity excelDataEntity) throws IOException {
        StringBuilder tipSb = new StringBuilder();
        String setColorStr = ResManager.loadKDString("注意事项：\r\n", "SrcSupplierImportPlugin_8", "scm-src-formplugin");
        // Only the heading (setColorStr) is later coloured red, so it must stay the first segment
        // of the builder.
        tipSb.append(setColorStr).append(ResManager.loadKDString("1、请先按导出模板维护数据后导入。\r\n", "SrcSupplierImportPlugin_3", "scm-src-formplugin")).append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段，黄色背景的字段为可编辑字段。\r\n", "SrcSupplierImportPlugin_4", "scm-src-formplugin")).append(ResManager.loadKDString("3、当字段为符合项时，请输入“是”或“否”；如代理缴费仅允许填写“是”或“否”。\r\n", "SrcSupplierImportPlugin_5", "scm-src-formplugin")).append(ResManager.loadKDString("4、关联标的选择多条数据时，请用，分隔。\r\n", "SrcSupplierImportPlugin_6", "scm-src-formplugin")).append(ResManager.loadKDString("5、供应商导入时以“供应商编码”为准。", "SrcSupplierImportPlugin_7", "scm-src-formplugin"));

        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(0);
        // The merge spans column 0 through size-1. For example, six columns merge A1:F1.
        CellRangeAddress cellRange = new CellRangeAddress(0, 0, 0, excelDataEntity.getColumnKeyList().size() - 1);
        sheet.addMergedRegion(cellRange);
        CellStyle cellStyle = excelDataEntity.getWorkbook().createCellStyle();
        cellStyle.setFillForegroundColor(org.apache.poi.ss.usermodel.IndexedColors.LIGHT_GREEN.getIndex());
        cellStyle.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(org.apache.poi.ss.usermodel.HorizontalAlignment.GENERAL);
        cellStyle.setWrapText(true);
        // The row is created through the entity before the sheet is asked for it, so getRow(0)
        // returns it.
        excelDataEntity.createRow(0, 0);
        Row row = sheet.getRow(0);
        Cell cell = row.createCell(0);
        // POI row height is in twips (1/20 point), so 1800 gives a 90-point row tall enough for
        // the wrapped lines.
        row.setHeight((short) 1800);
        excelDataEntity.setStyle(0, 0, 0, cellStyle, 3000);
        Font font = excelDataEntity.getWorkbook().createFont();
        font.setColor(org.apache.poi.ss.usermodel.IndexedColors.RED.getIndex());
        RichTextString richText = new XSSFRichTextString(tipSb.toString());
        // Only characters 0 to setColorStr.length() get the red font; the rest keep the cell
        // style's default.
        richText.applyFont(0, setColorStr.length(), font);
        cell.setCellValue(richText);
    }


    /**
     * Turns a model value into exported text: suppliers by number, packages by packagename, and
     * multi-select fields as names joined with a full-width comma. Any other column falls back to
     * the base conversion.
     */
    @Override
    public Object getRowVal(DynamicObject col, String column, int i) {
        Object val = "";
        if ("supplier".equals(column)) {
            Object columnVal = getRowValByColumn(col, column, i);
            // A non-DynamicObject supplier value leaves val as the empty string.
            if (columnVal instanceof DynamicObject) {
                val = ((DynamicObject) columnVal).get("number");
            }
        } else if ("package".equals(column)) {
            Object columnVal = getRowValByColumn(col, column, i);
            if (null != columnVal) {
                val = ((DynamicObject) columnVal).get("packagename");
            }
        } else if ("purlists".equals(column)) {
            StringBuilder purListsSb = new StringBuilder();
            DynamicObjectCollection purLists = (DynamicObjectCollection) getRowValByColumn(col, column, i);
            for (DynamicObject purList : purLists) {
                DynamicObject purlist = (DynamicObject) purList.get("fbasedataid");
                // The separator goes only between names. For example, materials A and B give
                // "A，B".
                if (purListsSb.length() == 0) {
                    purListsSb.append(purlist.getString("materialnane"));
                } else {
                    purListsSb.append("，").append(purlist.getString("materialnane"));
                }
            }
            // The StringBuilder itself is returned as the cell value.
            val = purListsSb;
        } else if ("supplieruser".equals(column)) {
            StringBuilder supplieruserSb = new StringBuilder();
            DynamicObjectCollection supplierUsers = (DynamicObjectCollection) getRowValByColumn(col, column, i);
            for (DynamicObject supplierUser : supplierUsers) {
                DynamicObject user = (DynamicObject) supplierUser.get("fbasedataid");
                if (supplieruserSb.length() == 0) {
                    supplieruserSb.append(user.getString("name"));
                } else {
                    supplieruserSb.append("，");
                    supplieruserSb.append(user.getString("name"));
                }
            }
            val = supplieruserSb;
        } else {
            val = super.getRowVal(col, column, i);
        }
        return val;
    }

    /**
     * Row 0 carries the tip text written by setRowTips; the returned 2 is the starting row index
     * for import.
     */
    public int getStratImportIndex() {
        return 2;
    }


    @Override
    protected void afterImport() {
        // Backfill runs after the base import, and any exception is only logged, so a backfill
        // failure does not fail the import.
        super.afterImport();
        try {
            IDataModel model = getModel();
            int rowCount = model.getEntryRowCount(getEntryKey());
            updateRowValAfterImport(rowCount);
        } catch (Exception e) {
            BizLog.log("after import error:" + e.getMessage());
        }

    }

    @Override
    protected void beforeImport() {
        super.beforeImport();
        // Without a parent view, or with another parent entity, imported rows are added to the
        // existing entry rows.
        IFormView parentView = getView().getParentView();
        if (null != parentView) {
            String entityKey = parentView.getEntityId();
            // For these two parents, existing entry rows are deleted before import, so the file
            // replaces the entry.
            if ("src_purlist".equals(entityKey) || "src_project".equals(entityKey)) {
                getModel().deleteEntryData(getEntryKey());
            }
        }
    }


    /**
     * Uses three passes: split row supplier ids by suppliertype, batch-load suppliers and contacts
     * per table, then write the values back row by row.
     */
    public void updateRowValAfterImport(int rowCount) {
        IDataModel model = this.getModel();
        Set<Long> regSupplierIds = new HashSet<Long>();
        Set<Long> SupplierIds = new HashSet<Long>();
        HashMap<Long, Map<String, String>> supMap = new HashMap<>();

        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryRow = model.getEntryRowEntity(getEntryKey(), i);
            DynamicObject supplier = entryRow.getDynamicObject("supplier");
            Object supplierType = model.getValue("suppliertype", i);
            // The type is compared as a string, so only exactly src_supplier or bd_supplier is
            // collected; other rows are skipped in this pass.
            if ("src_supplier".equals(String.valueOf(supplierType))) {
                regSupplierIds.add(supplier.getLong("id"));
            } else if ("bd_supplier".equals(String.valueOf(supplierType))) {
                SupplierIds.add(supplier.getLong("id"));
            }
        }
        HashMap<Long, DynamicObject> bdSupplier = reloadSup("bd_supplier", SupplierIds);
        HashMap<Long, DynamicObject> regSupplier = reloadSup("src_supplier", regSupplierIds);
        HashMap<Long, DynamicObject> supplierInfo = new HashMap<>();
        // If an id occurs in both tables, the src_supplier record wins, because it is put last.
        supplierInfo.putAll(bdSupplier);
        supplierInfo.putAll(regSupplier);

        // Each contact lookup runs only when its id set is non-empty; src_supplier contacts go in
        // first, so bd_supplier contacts replace them on a shared id.
        if (regSupplierIds.size() != 0) {
            Map<Long, Map<String, String>> regSupLinkMans = PdsLinkManFacade.getRegSupplierLinkMans(regSupplierIds);
            supMap.putAll(regSupLinkMans);
        }
        if (SupplierIds.size() != 0) {
            Map<Long, Map<String, String>> supplierLinkMans = PdsLinkManFacade.getSupplierLinkMans(SupplierIds);
            supMap.putAll(supplierLinkMans);
        }

        // The second pass reads each row's supplier id again and takes the supplier from the
        // combined map.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryRow = model.getEntryRowEntity(getEntryKey(), i);
            DynamicObject supplier = supplierInfo.get(entryRow.getDynamicObject("supplier").getLong("id"));
            model.setValue("supname", supplier.getString("name"), i);
            model.setValue("societycreditcode", supplier.getString("societycreditcode"), i);

            // A row whose supplier has no contact entry keeps its existing linkman and phone.
            if (supMap.containsKey(supplier.getLong("id"))) {
                Map<String, String> linkManMap = supMap.get(supplier.getLong("id"));
                model.setValue("linkman", linkManMap.get("linkman"), i);
                model.setValue("phone", linkManMap.get("phone"), i);
            }
        }

    }

    /**
     * Loads id, name and societycreditcode for the given ids with a single query and keys them by
     * id; an empty set returns an empty map without querying.
     */
    private HashMap<Long, DynamicObject> reloadSup(String tableName, Set supId) {
        HashMap<Long, DynamicObject> Supplier = new HashMap<>();
        if (supId.size() == 0) {
            return Supplier;
        }
        QFilter supplierFilter = new QFilter("id", "in", supId);
        DynamicObjectCollection suppliers = QueryServiceHelper.query(tableName, "id,name,societycreditcode", supplierFilter.toArray());
        for (DynamicObject Suppliertmp : suppliers) {
            long id = Suppliertmp.getLong("id");
            Supplier.put(id, Suppliertmp);
        }
        return Supplier;
    }


    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        // Only columns in the isimport list are converted; purlists and purlistscope are excluded
        // here as well, so their cells yield null.
        if (Objects.requireNonNull(this.getIsImportPros()).contains(column) && !"purlists".equals(column) && !"purlistscope".equals(column)) {
            return super.getVal(column, index, val, msg);
        }
        return null;
    }

    @Override
    protected Object getBdVal(String column, String bdKey, Object val) {
        // Supplier columns are resolved here with status checks; any other base-data column uses
        // the base lookup.
        if ("src_supplier".equals(bdKey) || "bd_supplier".equals(bdKey)) {
            // The cache key combines table, column and raw value, e.g.
            // import_bd_supplier_supplier_S001.
            StringBuilder cacheKeySb = new StringBuilder();
            cacheKeySb.append("import_");
            cacheKeySb.append(bdKey);
            cacheKeySb.append('_');
            cacheKeySb.append(column);
            cacheKeySb.append('_');
            cacheKeySb.append(val);
            Object bdVal = getBdCache().get(cacheKeySb.toString(), Object.class);
            // A null or blank cell yields null without a query.
            if (null != val) {
                if (String.valueOf(val).trim().length() != 0) {
                    String bdPro = getBdPro(column);
                    QFilter bdFilter = new QFilter(bdPro, "=", val);
                    // queryOne matches on the column's base-data property (getBdPro) with the cell
                    // value, reading only id, status and enable.
                    DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id,supplier_status,enable", bdFilter.toArray());
                    Long supplier_status = null == bdObj ? null : bdObj.getLong("supplier_status");

                    // Not found, disabled (enable 0), or either of the two listed status ids all
                    // yield 0L; none of these results is cached.
                    if (null == bdObj) {//没获取到供应商
                        bdVal = 0L;
                    } else if (0 == bdObj.getInt("enable")) {//供应商已禁用
                        bdVal = 0L;
                    } else if (880834131733251072L == supplier_status || 880835708355347456L == supplier_status) {//供应商状态不可用
                        bdVal = 0L;
                    } else {
                        // Only a usable supplier's id is stored in the cache, as a string, with
                        // the base class's expiry.
                        bdVal = bdObj.get("id");
                        getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), getBdCacheExpireSeconds());
                    }
                    return bdVal;
                }
            }
            return null;
        }
        return super.getBdVal(column, bdKey, val);
    }

    /**
     * Cached import field keys; this list is null until first loaded and stays null when there is
     * no parent view.
     */
    private List<String> isImportProsList = null;

    /**
     * 获取可以导入的字段Key集合
     */
    private List<String> getIsImportPros() {
        // Once loaded, the list is reused for the plugin's lifetime, so later config changes are
        // not seen.
        if (null != isImportProsList) {
            return isImportProsList;
        }

        IFormView parentView = this.getView().getParentView();
        // With no parent view, nothing is cached and null is returned; getVal then throws through
        // requireNonNull.
        if (null == parentView) {
            return null;
        }
        // The config is looked up by this child view's entity id against the parent's current data
        // entity.
        String entityKey = this.getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isImportProsList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "isimport", true);
        // supplieruser and purlists are removed, so these multi-value columns are never imported
        // even when configured.
        if (isImportProsList.contains("supplieruser")) {
            isImportProsList.remove("supplieruser");
        }
        if (isImportProsList.contains("purlists")) {
            isImportProsList.remove("purlists");
        }
        return isImportProsList;
    }

    /**
     * Cached export field keys; their order sets the exported column positions.
     */
    private List<String> isExportProsList = null;

    /**
     * 获取可以导出的字段Key集合
     */
    private List<String> getIsExportPros() {
        if (null != isExportProsList) {
            return isExportProsList;
        }

        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = this.getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isExportProsList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "isexport", true);

        return isExportProsList;
    }

    /**
     * Cached editable field keys, used only to pick yellow columns.
     */
    private List<String> isEditableProsList = null;

    /**
     * 获取可编辑的字段Key集合
     */
    private List<String> getIsEditablePros() {
        if (null != isEditableProsList) {
            return isEditableProsList;
        }
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = this.getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isEditableProsList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "iseditable", true);
        return isEditableProsList;
    }

    /**
     * Cached mandatory field keys from the ismustinput flag; they keep mandatory columns out of
     * the yellow fill.
     */
    private List<String> mustInputIndexList = null;

    /**
     * 获取必录字段key集合
     */
    private List<String> getMustInputIndexList() {
        if (null != mustInputIndexList) {
            return mustInputIndexList;
        }
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = this.getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        mustInputIndexList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "ismustinput", true);

        return mustInputIndexList;
    }

    /**
     * Cached map of mandatory field values; it is built once on first call.
     */
    private Map<String, String> mustInputProMap = null;

    @Override
    public Map<String, String> getMustInputProMap() {
        if (null == mustInputProMap) {
            // It starts as an empty map, so a missing or blank compconfigid returns an empty map,
            // and that empty map is cached.
            mustInputProMap = new HashMap<>(1);
            IDataModel model = this.getModel();
            Object compConfigId = model.getValue("compconfigid");
            // A value whose string form is only whitespace counts as blank and skips the config
            // lookup.
            if (null != compConfigId && String.valueOf(compConfigId).trim().length() > 0) {
                mustInputProMap = PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId);
            }
        }
        return mustInputProMap;
    }
}
