/*
 * Customizes a generic bill import and export for the supplier entry grid "entrysupplier". On
 * export, the first sheet row becomes a merged, wrapped notice whose heading is red, and editable
 * optional columns are filled yellow. On import, existing rows are cleared when the parent form is
 * src_selectsupplier, and supplier numbers are resolved to ids or 0L. Afterwards every row's name,
 * credit code and contacts are refilled from fresh queries. Export, import, editable and mandatory
 * column lists come from the parent form's component configuration through PdsCompConfigUtil, and
 * each is cached in a field after its first successful read.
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
import kd.bos.form.control.Toolbar;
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

public class SrcSupplierSelectImportPlugin extends AbstractBillImportEdit
{

    /**
     * Listens for both upload and item-click events on the supplier toolbar; the null check lets
     * the plugin run on forms that have no suppliertoolbarap control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 拿到控件
        Toolbar advToolBar = (Toolbar) getControl("suppliertoolbarap");
        if (null != advToolBar) {
            // 这个用于点击上传按钮时提示拦截
            advToolBar.addUploadListener(this);
            // 注册点击工具栏按钮监听事件
            advToolBar.addItemClickListener(this);
        }
    }

    /**
     * The file name is two localized labels and a 14-digit yyyyMMddHHmmss stamp of the current
     * time, joined by underscores.
     */
    protected String getExportDataTitile() {
        String exportName = ResManager.loadKDString("供方入围", "SrcSupplierSelectImportPlugin_1", "scm-src-formplugin", new Object[0]);
        String importTableName = ResManager.loadKDString("供方入围组件", "SrcSupplierSelectImportPlugin_0", "scm-src-formplugin", new Object[0]);
        return exportName + '_' + importTableName + '_' +  DateUtil.date2str(new Date(),  "yyyyMMddHHmmss");
    }

    // 设置可编辑字段的单元格样式
    private void setEditableProsStyle(ExcelDataEntity excelDataEntity) {
        // Both lists hold column positions in the export list, not field keys. For example, with
        // export [supplier, package, linkman], editable [package, linkman] and mandatory
        // [package], isEditablePros is [1,2] and mustInputIndexPros is [1], so only column 2 turns
        // yellow.
        List<Integer> mustInputIndexPros = new ArrayList();
        List<Integer> isEditablePros = new ArrayList();
        // getIsExportPros must run first because it fills isExportProsList, which the loop body
        // reads directly; requireNonNull throws NullPointerException when a getter returns null
        // for lack of a parent view.
        for(int i=0;i<Objects.requireNonNull(getIsExportPros()).size();i++){
            if(Objects.requireNonNull(getMustInputIndexList()).contains(isExportProsList.get(i))){
                mustInputIndexPros.add(i);
            }
        }
        for(int i=0;i<Objects.requireNonNull(getIsExportPros()).size();i++){
            if(Objects.requireNonNull(getIsEditablePros()).contains(isExportProsList.get(i))){
                isEditablePros.add(i);
            }
        }
        // 创建单元格格式
        CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        // 设置HSSFCellStyle的Fill_pattern
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.GENERAL);

        // Styling starts at the row given by getTitleIndex; an IOException on one column is
        // logged, and the loop goes on with the next column.
        int startRow = getTitleIndex();
        // 设置单元格样式
        for (int colIndex : isEditablePros) {
            if (colIndex >= 0 && !mustInputIndexPros.contains(colIndex)) {
                try {
                    excelDataEntity.setStyle(0, startRow, colIndex, style, 4000);
                } catch (IOException e) {
                    BizLog.log(e.getMessage());
                }
            }
        }
    }

    // 设置标题行的单元格样式
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException
    {
        // The base header is built first, and the yellow editable-column style is layered on
        // afterwards.
        super.setExcelHeader(excelDataEntity, model);
        setEditableProsStyle(excelDataEntity);
    }

    // 获取单据体key
    @Override
    protected String getEntryKey(){
        return "entrysupplier";
    }


    // 导入对应的属性顺序，设置到Excel领域实体类
    @Override
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        // Sheet column i is the i-th configured export key, which is the mapping
        // setEditableProsStyle relies on when it turns keys into positions.
        excelDataEntity.setColumnKeyList(getIsExportPros());
    }

    // 清除未设置的 key
    protected void removeUnValidColumnKey(ExcelDataEntity excelDataEntity)
    {}

    //自定义 Excel 标题
    public void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleKeyList) throws IOException
    {
        // The notice row is added once the base header has been built.
        super.setExcelHeaderCustom(excelDataEntity,columnTitleKeyList);
        setRowTips(excelDataEntity);
    }

    // 第一行说明
    public void setRowTips(ExcelDataEntity excelDataEntity) throws IOException
    {
        // The notice has a heading followed by four numbered lines separated by CRLF; only the
        // heading, including its own CRLF, is later painted red.
        StringBuilder tipSb = new StringBuilder();
        String noticeTitle = ResManager.loadKDString("注意事项：\r\n", "SrcSupplierSelectImportPlugin_2", "scm-src-formplugin", new Object[0]);
        tipSb.append(noticeTitle).append(ResManager.loadKDString("1、请先按导出模板维护数据后导入。\r\n", "SrcSupplierSelectImportPlugin_3", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段，黄色背景的字段为可编辑字段。\r\n", "SrcSupplierSelectImportPlugin_4", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("3、当字段为符合项时，请输入“是”或“否”；如代理缴费仅允许填写“是”或“否”。\r\n", "SrcSupplierSelectImportPlugin_5", "scm-src-formplugin", new Object[0]))
                .append(ResManager.loadKDString("4、供应商导入时以“供应商编码”为准。", "SrcSupplierSelectImportPlugin_6", "scm-src-formplugin", new Object[0]));;


        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(0);
        // Row 0 is merged across every exported column, from index 0 to size-1; with five columns
        // that spans A1:E1.
        CellRangeAddress cellRange= new CellRangeAddress(0, 0, 0, excelDataEntity.getColumnKeyList().size()-1);
        sheet.addMergedRegion(cellRange);


        // 单元格样式
        CellStyle cellStyle = excelDataEntity.getWorkbook().createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        // 设置HSSFCellStyle的Fill_pattern
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.GENERAL);
        //自动换行
        cellStyle.setWrapText(true);

        // 创建行
        excelDataEntity.createRow(0,0);
        // Row 0 is read back from the sheet after createRow so that its height and first cell can
        // be set directly.
        Row row = sheet.getRow(0);
        // 创建列
        Cell cell = row.createCell(0);
        // 设置行高
        row.setHeight((short)1800);
        // Applies the light-green wrapped style to cell (0,0) of the first sheet.
        excelDataEntity.setStyle(0,0,0,cellStyle,3000);

        // The red font covers characters 0 up to noticeTitle.length(), so the numbered lines keep
        // the cell's default font.
        Font font = excelDataEntity.getWorkbook().createFont();
        //字体红色
        font.setColor(IndexedColors.RED.getIndex());
        //设置文本
        RichTextString richText = new XSSFRichTextString(tipSb.toString());
        //设置标注颜色字段
        richText.applyFont(0,noticeTitle.length(),font);
        //设置单元格文本
        cell.setCellValue(richText);
    }

    // 获取行的值
    @Override
    public Object getRowVal(DynamicObject col, String column, int i){
        // Turns an entry cell into export text: supplier becomes its number, package its
        // packagename, and supplieruser the users' names joined by a full-width comma. Any other
        // column is handled by the base class. For users A and B the result is "A，B", returned as
        // a StringBuilder. If supplier is not a DynamicObject, val stays "".
        Object val = "";
        if("supplier".equals(column)){
            Object columnVal = getRowValByColumn(col, column, i);
            if (columnVal instanceof DynamicObject) {
                val = ((DynamicObject) columnVal).get("number");
            }
        }else if("package".equals(column)){
            // Only null is filtered here; a non-null value is cast to DynamicObject without a type
            // check.
            Object columnVal = getRowValByColumn(col, column, i);
            if (null != columnVal) {
                val = ((DynamicObject) columnVal).get("packagename");
            }
        }else if ("supplieruser".equals(column)) {
            StringBuilder supplieruserSb = new StringBuilder();
            DynamicObjectCollection supplierUsers = (DynamicObjectCollection)getRowValByColumn(col, column, i);
            for (DynamicObject supplierUser : supplierUsers) {
                DynamicObject user = (DynamicObject)supplierUser.get("fbasedataid");
                if (supplieruserSb.length() == 0) {
                    supplieruserSb.append(user.getString("name"));
                }
                else {
                    supplieruserSb.append("，");
                    supplieruserSb.append(user.getString("name"));
                }
            }
            val = supplieruserSb;
        }else{
            val = super.getRowVal(col, column, i);
        }
        return val;
    }

    // 获取开始导入的获取。
    public int getStratImportIndex()
    {
        // Import data starts at row index 2, so rows 0 and 1 are skipped; row 0 holds the notice
        // written by setRowTips.
        return 2;
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // Any failure while refreshing rows is logged and swallowed, so afterImport itself returns
        // normally.
        try {
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount(this.getEntryKey());
            this.updateRowValAfterImport(rowCount);
        } catch (Exception e) {
            BizLog.log("after import error:" + e.getMessage());
        }
    }

    @Override
    protected void beforeImport() {
        super.beforeImport();
        //删除已经存在的数据
        IFormView parentView = this.getView().getParentView();
        if(null != parentView){
            String entityKey = parentView.getEntityId();
            // 供方入围导入
            if("src_selectsupplier".equals(entityKey)){
                IDataModel model = this.getModel();
                model.deleteEntryData(this.getEntryKey());
            }
        }
    }

    // 导入后更行数据。
    public void updateRowValAfterImport(int rowCount){
        // Works in two passes over the grid. The first sorts each row's supplier id by
        // suppliertype into src_supplier or bd_supplier, ignoring any other type. The second fills
        // supname, societycreditcode and, when contacts exist, linkman and phone from the loaded
        // data.
        IDataModel model = getModel();
        Set<Long> regSupplierIds = new HashSet<>();
        Set<Long> supplierIds = new HashSet<>();
        HashMap<Long,Map<String,String>> supMap = new HashMap<>();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            DynamicObject entryRow = model.getEntryRowEntity(this.getEntryKey(), rowIndex);
            DynamicObject supplier = entryRow.getDynamicObject("supplier");
            Object supplierType = model.getValue("suppliertype",rowIndex);
            if("src_supplier".equals(String.valueOf(supplierType))){
                regSupplierIds.add(supplier.getLong("id"));
            }else if("bd_supplier".equals(String.valueOf(supplierType))){
                supplierIds.add(supplier.getLong("id"));
            }
        }
        // 正式供应商与注册供应商
        HashMap<Long, DynamicObject> bdSupplier = reloadSup("bd_supplier", supplierIds);
        HashMap<Long, DynamicObject> regSupplier = reloadSup("src_supplier",regSupplierIds);
        HashMap<Long,DynamicObject> supplierInfo = new HashMap<>();
        // The two maps are merged into one lookup by id; if an id appears in both, the
        // src_supplier record wins because it is put last.
        supplierInfo.putAll(bdSupplier);
        supplierInfo.putAll(regSupplier);
        // 注册供应商联系人手机号
        if(regSupplierIds.size() != 0){
            Map<Long, Map<String, String>> regSupLinkMans = PdsLinkManFacade.getRegSupplierLinkMans(regSupplierIds);
            supMap.putAll(regSupLinkMans);
        }
        // 正式供应商联系人手机
        if(supplierIds.size() != 0){
            Map<Long, Map<String, String>> supplierLinkMans = PdsLinkManFacade.getSupplierLinkMans(supplierIds);
            supMap.putAll(supplierLinkMans);
        }
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            DynamicObject entryRow = model.getEntryRowEntity(this.getEntryKey(), rowIndex);
            // The lookup relies on the first pass having put this row's supplier id into one of
            // the two queried sets.
            DynamicObject supplier = supplierInfo.get(entryRow.getDynamicObject("supplier").getLong("id"));
            model.setValue("supname", supplier.getString("name"),rowIndex);
            model.setValue("societycreditcode",supplier.getString("societycreditcode"),rowIndex);
            if(supMap.containsKey(supplier.getLong("id"))){
                Map<String, String> linkManMap = supMap.get(supplier.getLong("id"));
                model.setValue("linkman",linkManMap.get("linkman"),rowIndex);
                model.setValue("phone",linkManMap.get("phone"),rowIndex);
            }
        }
    }

    // 获取基础资料的Id
    @Override
    protected Object getBdVal(String column, String bdKey, Object val){
        // 如果是供应商，根据供应商类型：注册供应商获取系统中的供应商，正式供应商获取正式的供应商数据
        if("src_supplier".equals(bdKey) || "bd_supplier".equals(bdKey)){
            // For either supplier table, the value is matched on the field from getBdPro. Blank
            // input returns null, and 0L comes back when no record matches, enable is 0, or
            // supplier_status equals either of two fixed ids. Otherwise the record id is returned.
            // Only successful ids are cached, under import_<bdKey>_<column>_<val>, for example
            // import_bd_supplier_supplier_S001.
            StringBuilder cacheKeySb = new StringBuilder();
            cacheKeySb.append("import_");
            cacheKeySb.append(bdKey);
            cacheKeySb.append('_');
            cacheKeySb.append(column);
            cacheKeySb.append('_');
            cacheKeySb.append(val);
            // 就从缓存中找用户id
            Object bdVal = getBdCache().get(cacheKeySb.toString(), Object.class);
            if (null == val || String.valueOf(val).trim().length() == 0) {
                return null;
            } else {
                String bdPro = getBdPro(column);
                QFilter bdFilter = new QFilter(bdPro, "=", val);
                // enable
                DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id,supplier_status,enable",
                        bdFilter.toArray());
                if (null == bdObj) {
                    bdVal = 0L;
                }else if(0 == bdObj.getInt("enable")){
                    bdVal = 0L;
                } else {
                    Long supplier_status = bdObj.getLong("supplier_status");
                    // 此处判断供应商是否黑名单
                    if (880834131733251072L != supplier_status && 880835708355347456L != supplier_status) {
                        bdVal = bdObj.get("id");
                        // The id is cached as a String, with the base class's expiry.
                        getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), getBdCacheExpireSeconds());
                    }else {
                        bdVal = 0L;
                    }
                }
                return bdVal;
            }
        }else{
            // 调用父类的获取基础数据
            return super.getBdVal(column, bdKey, val);
        }
    }

    // 重新加载供应商数据。
    private HashMap<Long,DynamicObject> reloadSup(String tableName,Set supId){
        // Maps id to row, selecting only id, name and societycreditcode. An empty id set returns
        // an empty map without querying, and ids the query does not return are simply absent.
        HashMap<Long, DynamicObject> supplierMap = new HashMap<>();
        if(supId.size() == 0){
            return supplierMap;
        }
        QFilter supplierFilter = new QFilter("id", "in", supId);
        DynamicObjectCollection suppliers = QueryServiceHelper.query(tableName,"id,name,societycreditcode", supplierFilter.toArray());
        for (DynamicObject supplier : suppliers) {
            long id = supplier.getLong("id");
            supplierMap.put(id,supplier);
        }
        return supplierMap;
    }


    /**
     * 获取需要导入的值
     * @param column 字段key 如 字段1
     * @param index 当前行
     * @param val 当前值
     */
    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg)
    {
        // Returns null for any column not in the import list. isaptitude skips that check and
        // keeps the raw cell value unchanged.
        Object proVal = null;
        // Called for its side effect of filling isImportProsList, which the check below reads.
        getIsImportPros();
        // 符合项直接返回原值
        if ("isaptitude".equals(column) ) {
            return val;
        }

        if (isImportProsList.contains(column)) {
            // 为采购用户。单独处理根据名称获取采购用户的id
            if ("supplieruser".equals(column)) {
                String supplierusers = (String)val;
                QFilter qFilter = null;
                for (String s : supplierusers.split("，")) {
                    if (qFilter == null) {
                        qFilter = new QFilter("name", "=", s);
                    }
                    else {
                        qFilter = qFilter.or("name", "=", s);
                    }
                }
                ArrayList<Object> pur_supusers = new ArrayList<>();
                proVal = pur_supusers;
            }
            else {
                // Every other imported column uses the base conversion, which receives msg for any
                // messages it produces.
                proVal = super.getVal(column, index, val, msg);
            }
        }
        return proVal;
    }

    //可导入属性
    private List<String> isImportProsList = null;
    /**
     * Lazily reads the "isimport" keys from the parent form's data, then drops supplieruser so
     * that column is never among the importable ones. Without a parent view it returns null and
     * leaves the field unset, so a later call tries again.
     */
    private List<String> getIsImportPros() {
        if (null != isImportProsList) {
            return isImportProsList;
        }
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isImportProsList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "isimport", true);
        if (isImportProsList.contains("supplieruser")) {
            isImportProsList.remove("supplieruser");
        }
        return isImportProsList;
    }

    //可导出属性
    private List<String> isExportProsList = null;
    /**
     * Same lazy pattern for "isexport"; this cached list fixes the sheet's column order.
     */
    private List<String> getIsExportPros(){
        if (null != isExportProsList) {
            return isExportProsList;
        }
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isExportProsList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "isexport", true);
        return isExportProsList;
    }

    //可编辑属性
    private List<String> isEditableProsList = null;
    /**
     * Same lazy pattern for "iseditable"; these keys only decide which columns are styled yellow.
     */
    private List<String> getIsEditablePros(){
        if (null != isEditableProsList) {
            return isEditableProsList;
        }
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isEditableProsList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "iseditable", true);
        return isEditableProsList;
    }

    //必录属性
    private List<String> mustInputIndexList = null;
    /**
     * Same lazy pattern for "ismustinput"; the list holds field keys, which setEditableProsStyle
     * compares with the export keys.
     */
    private List<String> getMustInputIndexList(){
        if (null != mustInputIndexList) {
            return mustInputIndexList;
        }
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        mustInputIndexList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "ismustinput", true);
        return mustInputIndexList;
    }

    private Map<String, String> mustInputProMap = null;

    /**
     * Starts as an empty map and is replaced by the configuration's mandatory values only when
     * compconfigid is non-blank. After the first call, the same map is returned even if
     * compconfigid later changes.
     */
    public Map<String, String> getMustInputProMap() {
        if (null == mustInputProMap) {
            mustInputProMap = new HashMap<String, String>(1);
            IDataModel model = this.getModel();
            Object compConfigId = model.getValue("compconfigid");
            if(null != compConfigId && String.valueOf(compConfigId).trim().length() > 0){
                mustInputProMap =  PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId);
            }
        }
        return mustInputProMap;
    }
}
