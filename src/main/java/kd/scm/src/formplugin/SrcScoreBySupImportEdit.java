/*
 * Customizes the Excel export template and the import of the score entry so that each supplier
 * gets its own score column. Supplier keys and values come from the form's custom parameters
 * supplier, supplierList and isfitted, and the scoretype field chooses the column prefix, so
 * columns are named like prefixcheckbox_1001 or prefixtext_1001. On export, setColumn builds the
 * column list with groupkey last, the header step adds a merged tips row above the titles and
 * hides groupkey, and addCellRangeList supplies yes and no choices. On import, data starts at row
 * index 2, and getVal with validColumn accepts only supplier columns that suit the row's item kind
 * and match a row of the parent view.
 */
package kd.scm.src.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcScoreBySupUtil;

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

public class SrcScoreBySupImportEdit extends AbstractBillImportEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolBar = (Toolbar) this.getControl("tbmain");
        if (null != toolBar) {
            toolBar.addUploadListener(this);
            toolBar.addItemClickListener(this);
        }

    }

    /**
     * Builds the export file name from the entity's display name, the score type name and the
     * current time in yyyyMMddHHmmss form, joined by underscores. scoretype 2 picks the
     * evaluation-value name and any other value the fit-item name; when the metadata type is not
     * found, the name is an empty string.
     */
    protected String getExportDataTitile() {
        String entityKey = getModel().getDataEntityType().getName();
        String scoreTypeName = ResManager.loadKDString("按符合项评分", "SrcScoreBySupImportEdit_0", "scm-src-formplugin", new Object[0]);
        Object scoretype = getModel().getValue("scoretype");
        if ("2".equals(String.valueOf(scoretype))) {
            scoreTypeName = ResManager.loadKDString("按评估值评分", "SrcScoreBySupImportEdit_1", "scm-src-formplugin", new Object[0]);
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
        StringBuilder fileNameSb = new StringBuilder();
        if (entityKey != null && null != type) {
            fileNameSb.append(type.getDisplayName().toString()).append('_').append(scoreTypeName).append('_')
                    .append(DateUtil.date2str(new Date(), "yyyyMMddHHmmss"));
        }
        return fileNameSb.toString();
    }

    @Override
    protected String getEntryKey() {
        return "score_entry";
    }

    @Override
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        super.setColumn(excelDataEntity);
        Map<String, String> supMap = getSupMap();
        if (null == supMap) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String scoretype = dataEntity.getString("scoretype");
        String prefix = getPrefixByScoreType(scoretype);
        String[] supColumns = SrcScoreBySupUtil.getSupFieldKey(supMap, prefix);
        List<String> columnKeyList = new ArrayList<String>(excelDataEntity.getColumnKeyList());
        if (null != supColumns && 0 < supColumns.length) {
            for (String supColumn : supColumns) {
                columnKeyList.add(supColumn);
            }
        }

        // 如果是单一货源则移除包组列
        DynamicObject projectObj = dataEntity.getDynamicObject("project");
        String manageType = projectObj.getString("managetype");
        if (!"2".equals(manageType)) {
            columnKeyList.remove("package");
        }
        columnKeyList.remove("indexid");
        columnKeyList.remove("groupkey");
        columnKeyList.add("groupkey");
        excelDataEntity.setColumnKeyList(columnKeyList);

    }

    protected void removeUnValidColumnKey(ExcelDataEntity excelDataEntity) {
    }

    /**
     * Score type 1 maps to the checkbox prefix and 2 to the text prefix; any other type yields an
     * empty prefix, giving column keys that start with an underscore.
     */
    private String getPrefixByScoreType(String scoretype) {
        String prefix = "";
        if (scoretype.equals("1")) {
            prefix = "prefixcheckbox";
        } else if (scoretype.equals("2")) {
            prefix = "prefixtext";
        }
        return prefix;
    }

    @Override
    public Map<String, String> getCustomColumnMap() {
        // Adds the supplier columns, keyed by prefixed column key with the supplier value, to the
        // map returned by super.
        Map<String, String> customColumnMap = super.getCustomColumnMap();
        Map<String, String> supColumnMap = getSupColumnNameMap();
        customColumnMap.putAll(supColumnMap);
        return customColumnMap;
    }

    /** 标题行 */
    @Override
    public void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleKeyList) throws IOException {
        // The tips row is written after the base header. The last title column is groupkey, placed
        // last by setColumn; width 0 hides it while it is still exported, and addUniqueColumn
        // registers it as a unique column.
        super.setExcelHeaderCustom(excelDataEntity, columnTitleKeyList);
        setRowTips(excelDataEntity);
        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(0);
        sheet.setColumnWidth(columnTitleKeyList.size() - 1, 0);
    }

    /** 注意事项 */
    public void setRowTips(ExcelDataEntity excelDataEntity) throws IOException {
        // The tip text is a heading line followed by five numbered notes on matching the score
        // type, entering yes or no, entering numbers and ignoring the subtotal rows.
        StringBuilder tipSb = new StringBuilder();
        String setColorStr = ResManager.loadKDString("按供应商评分引入注意事项：\r\n", "SrcScoreBySupImportEdit_2", "scm-src-formplugin", new Object[0]);
        tipSb.append(setColorStr)
                .append(ResManager.loadKDString("1、引入评分仅按照界面的“评分方式”进行引入，引入数据的评分方式与界面的评分方式不一致时，将无法引入成功。\r\n", "SrcScoreBySupImportEdit_3", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("2、引出模板时，模板仅引出与界面“评分方式”一致的数据，即界面可编辑的行数据。\r\n", "SrcScoreBySupImportEdit_4", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("3、当“评分方式”为“按符合项评分”时，请输入“是”和“否”。\r\n", "SrcScoreBySupImportEdit_5", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("4、当“评分方式”为“按评估值评分”时，请输入相应的评分值。\r\n", "SrcScoreBySupImportEdit_6", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("5、请忽略“小计” 行数据，仅做查询无需编辑，且不允许引入。", "SrcScoreBySupImportEdit_7", "scm-src-formplugin", new Object[0]));
        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(0);
        // 合并一行的所有列单元格
        CellRangeAddress cellRange = new CellRangeAddress(0, 0, 0, excelDataEntity.getColumnKeyList().size() - 1);
        sheet.addMergedRegion(cellRange);
        // 设置颜色背景、自动换行
        CellStyle cellStyle = excelDataEntity.getWorkbook().createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.GENERAL);
        cellStyle.setWrapText(true);
        // 创建单元格，设置行高
        excelDataEntity.createRow(0, 0);
        Row row = sheet.getRow(0);
        Cell cell = row.createCell(0);
        // POI row height is in twentieths of a point, so 1800 gives 90 points, enough room for the
        // six wrapped lines.
        row.setHeight((short) 1800);

        // 设置样式,应用样式
        excelDataEntity.setStyle(0, 0, 0, cellStyle, 3000);

        // 设置字体颜色
        Font font = excelDataEntity.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());

        RichTextString richText = new XSSFRichTextString(tipSb.toString());
        // Only the heading, up to the length of setColorStr, gets the red font; the numbered notes
        // keep the default font.
        richText.applyFont(0, setColorStr.length(), font);
        cell.setCellValue(richText);
    }

    /**
     * Index 2 skips the tips row at 0 and the title row at 1, so imported data starts at the third
     * sheet row.
     */
    public int getStratImportIndex() {
        // 注意事项在上面一行，加一起两行标题
        return 2;
    }

    @Override
    protected boolean isAddNew() {
        return false;
    }

    @Override
    protected void addComment(Map<String, String> commentMap) {
        super.addComment(commentMap);

    }

    @Override
    protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
        // Only for score type 1 does each supplier column get the localized yes and no values as
        // its list; type 2 columns stay free text and are checked as numbers in getVal.
        super.addCellRangeList(cellRangeListMap);
        Object scoretype = this.getModel().getValue("scoretype");
        if ("1".equals(String.valueOf(scoretype))) {
            List<String> fitList = new ArrayList<String>();
            fitList.add(ResManager.loadKDString("是", "SrcScoreBySupImportEdit_8", "scm-src-formplugin", new Object[0]));
            fitList.add(ResManager.loadKDString("否", "SrcScoreBySupImportEdit_9", "scm-src-formplugin", new Object[0]));
            String prefix = getPrefixByScoreType(String.valueOf(scoretype));
            Map<String, String> supMap = getSupMap();
            String[] supColumns = SrcScoreBySupUtil.getSupFieldKey(supMap, prefix);
            if (null != supColumns && 0 < supColumns.length) {
                for (String supColumn : supColumns) {
                    cellRangeListMap.put(supColumn, fitList);
                }
            }
        }

    }

    @Override
    public Object getRowVal(DynamicObject col, String column, int i) {
        Object val = "";
        if ("package".equals(column)) {
            // 包组只显示包组名称
            Object columnVal = getRowValByColumn(col, column, i);
            if (columnVal instanceof DynamicObject) {
                val = ((DynamicObject) columnVal).get("packagename");
            }
        } else if ("index".equals(column)) {
            Object columnVal = getRowValByColumn(col, column, i);
            if (columnVal instanceof DynamicObject) {
                val = ((DynamicObject) columnVal).get("index");
            }
        } else {
            val = super.getRowVal(col, column, i);
        }
        return val;
    }

    @Override
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        super.addUniqueColumn(uniqueColumnList);
        // groupkey joins the unique columns; it is exported as the hidden last column.
        uniqueColumnList.add("groupkey");
    }

    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        // Only supplier score columns are imported; any other column yields null.
        List<String> proList = getIsImportPros();
        if (null != proList) {
            if (!proList.contains(column)) {
                return null;
            }
        }

        if (!validColumn(column, index, msg)) {
            return null;
        }
        // A text column value must pass SrcScoreHelper.isNumberValue; otherwise one message line
        // is added and the value is dropped.
        if (column.startsWith("prefixtext")) {
            if (!SrcScoreHelper.isNumberValue(String.valueOf(val))) {
                msg.append(ResManager.loadKDString("供应商评估值输入的值不合法，请录入数字。", "SrcScoreBySupImportEdit_10", "scm-src-formplugin", new Object[0]));
                msg.append('\n');
                return null;
            }
        }

        return super.getVal(column, index, val, msg);
    }

    /** 校验导入的列 */
    public boolean validColumn(String column, int index, StringBuilder msg) {
        if (column.startsWith("prefixcheckbox") || column.startsWith("prefixtext")) {
            int currIndex = this.getModel().getEntryCurrentRowIndex(this.getEntryKey());
            DynamicObject scoreEntry = this.getModel().getEntryRowEntity(this.getEntryKey(), currIndex);
            String indexRule = scoreEntry.getString("indexrule");

            // 校验评分项和符合项都是小计，不允许导入
            if (ResManager.loadKDString("小计：", "SrcScoreBySupImportEdit_11", "scm-src-formplugin", new Object[0]).equals(indexRule)) {
                return false;
            }
            // 符合项只能导入符合列，评分项只能导入评估值列
            long indexIdObj = scoreEntry.getLong("indexid");
            // isfitted is keyed by index id as a string: a row whose id is present is a fit item
            // and accepts only checkbox columns, any other row is a scoring item and accepts only
            // text columns.
            Map<String, Object> isFitMap = getFitMap();
            if (null != isFitMap && null != isFitMap.get(String.valueOf(indexIdObj))) {
                if (column.startsWith("prefixtext")) {
                    msg.append(ResManager.loadKDString("不属于评分项，不能导入。", "SrcScoreBySupImportEdit_13", "scm-src-formplugin", new Object[0]));
                    msg.append('\n');
                    return false;
                }
            } else {
                if (column.startsWith("prefixcheckbox")) {
                    msg.append(ResManager.loadKDString("不属于符合项，不能导入。", "SrcScoreBySupImportEdit_12", "scm-src-formplugin", new Object[0]));
                    msg.append('\n');
                    return false;
                }
            }

            // A key such as prefixtext_1001 splits into the supplier key 1001 at position 1.
            // getRowGroupKey builds a key from it and the row, and that key is looked up among the
            // parent view's entry rows; with no match the value has no row to go to.
            String[] supArr = column.split("_");
            if (supArr.length > 1) {
                IFormView parentView = this.getView().getParentView();
                Map<String, DynamicObject> entryMap = SrcScoreBySupUtil.getParentEntryMap(parentView);
                String groupKey = SrcScoreBySupUtil.getRowGroupKey(scoreEntry, supArr[1]);
                DynamicObject entry = entryMap.get(groupKey);
                if (null == entry) {
                    msg.append(ResManager.loadKDString("此列数据不存在，不能导入。", "SrcScoreBySupImportEdit_14", "scm-src-formplugin", new Object[0]));
                    msg.append('\n');
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cached list of importable column keys, built once per plugin instance from the score type
     * read at that time.
     */
    private List<String> isImportProsList = null;

    private List<String> getIsImportPros() {
        if (null != isImportProsList) {
            return isImportProsList;
        }
        isImportProsList = new ArrayList<String>();
        Map<String, String> supColumnMap = getSupColumnNameMap();
        isImportProsList.addAll(supColumnMap.keySet());
        return isImportProsList;
    }

    /**
     * Required columns, filled from the supplier column map on the first call that finds the map
     * empty; with no suppliers it stays empty and is rebuilt on each call.
     */
    private Map<String, String> mustInputProMap = new HashMap<String, String>(8);

    @Override
    public Map<String, String> getMustInputProMap() {
        if (mustInputProMap.size() == 0) {
            // 获取供应商的必填项并拼装到必填项中
            Map<String, String> supColumnMap = getSupColumnNameMap();
            mustInputProMap.putAll(supColumnMap);
        }
        return mustInputProMap;
    }

    /**
     * Cached map from supplier key to supplier value, in column order.
     */
    private LinkedHashMap<String, String> supLinkMap = null;

    /**
     * A supplier parameter that is a LinkedHashMap is used as is, keeping its order. Otherwise
     * supplierList sets the order and filters: supplier {a:A, b:B} with supplierList [b, c] gives
     * {b:B}. Without a list, all entries are copied in the map's own order.
     */
    private Map<String, String> getSupMap() {
        if (null != supLinkMap) {
            return supLinkMap;
        }
        supLinkMap = new LinkedHashMap<String, String>(8);
        FormShowParameter param = this.getView().getFormShowParameter();
        Object supObject = param.getCustomParam("supplier");
        if (supObject instanceof LinkedHashMap) {
            supLinkMap = (LinkedHashMap<String, String>) supObject;
        } else {
            Map<String, String> supMap = (Map<String, String>) supObject;
            Object supListObj = param.getCustomParam("supplierList");
            if (supListObj instanceof List) {
                List<String> supplierList = (List<String>) supListObj;
                for (String supplier : supplierList) {
                    String supplierVal = supMap.get(supplier);
                    if (null != supplierVal) {
                        supLinkMap.put(supplier, supplierVal);
                    }
                }
            } else {
                supLinkMap.putAll(supMap);
            }
        }
        return supLinkMap;
    }

    /**
     * Each key becomes prefix, underscore and supplier key, e.g. prefixcheckbox with key 1001
     * gives prefixcheckbox_1001, and the value is kept. The result is a HashMap, so it carries no
     * column order.
     */
    public Map<String, String> getSupColumnNameMap() {
        Map<String, String> supMap = getSupMap();
        Object scoretype = this.getView().getModel().getValue("scoretype");
        String prefix = getPrefixByScoreType(String.valueOf(scoretype));
        Map<String, String> supColumnNameMap = new HashMap<String, String>(8);
        for (Map.Entry<String, String> supEntry : supMap.entrySet()) {
            supColumnNameMap.put(prefix + "_" + supEntry.getKey(), supEntry.getValue());
        }
        return supColumnNameMap;
    }

    public Map<String, Object> getFitMap() {
        // isfitted is read on every call; the result is null when the parameter is absent or not a
        // map, and validColumn then treats every row as a scoring item.
        Object isFittedObj = this.getView().getFormShowParameter().getCustomParam("isfitted");
        Map<String, Object> isFitMap = null;
        if (isFittedObj instanceof Map) {
            isFitMap = (Map<String, Object>) isFittedObj;
        }
        return isFitMap;

    }
}
