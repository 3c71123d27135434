/*
 * Customises the Excel import and template of the demand-application bill by overriding hooks of
 * AbstractBillImportEdit. The template drops the attachment columns and gives demandstatus a note
 * and an A/B drop-down. Reference cells are written and looked up by number for material and
 * purchasers, and by billno for project on write. During import, some columns get fixed values,
 * the unit is checked against the material, existing rows are cleared once at least one row
 * succeeds, and reqqty is copied to qty. Afterwards every row is recalculated on qty.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.scm.common.util.cal.ICal;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.src.common.util.SrcExAndImportUtil;

/**
 * 需求申请单 Excel导入插件
 */
public class SrcApplyImportEdit extends AbstractBillImportEdit {

    @Override
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        super.setColumn(excelDataEntity);
        // The keys are copied into a new list before removal, so the list returned by
        // getColumnKeyList is not changed in place. Both attachment columns are left out of the
        // template.
        List<String> columnKeyList = new ArrayList<>(excelDataEntity.getColumnKeyList());
        columnKeyList.remove("attachment");
        columnKeyList.remove("purlistentry_fj");
        excelDataEntity.setColumnKeyList(columnKeyList);
    }

    /**
     * 设置模板列备注信息
     * @param commentMap
     */
    @Override
    protected void addComment(Map<String, String> commentMap) {
        super.addComment(commentMap);
        // The note text for the demandstatus column comes from the scm-src-formplugin resource
        // under key SrcApplyImportEdit_10.
        commentMap.put("demandstatus", ResManager.loadKDString("A:未立项 B:已立项", "SrcApplyImportEdit_10", "scm-src-formplugin", new Object[0]));
    }

    /**
     * 下拉列表
     * @param cellRangeListMap
     */
    @Override
    protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
        super.addCellRangeList(cellRangeListMap);
        // Limits demandstatus cells in the template to the two codes A and B.
        List<String> statusList = new ArrayList();
        statusList.add("A");
        statusList.add("B");
        cellRangeListMap.put("demandstatus", statusList);
    }

    /**
     * 重写获取列值的方法
     * @param col     列值
     * @param column  列key
     * @param i       行
     */
    @Override
    public Object getRowVal(DynamicObject col, String column, int i) {
        // An empty cell becomes an empty string. material, purchasers and purchaser references are
        // written as their number, and project as its billno. Any other reference or plain value
        // is handled by the base class.
        Object val = "";
        Object columnVal;
        columnVal = col.get(column);
        if (columnVal == null) {
            val = "";
        } else if (columnVal instanceof DynamicObject) {
            if ("material".equals(column)) {
                val = ((DynamicObject) columnVal).get("number");
            } else if ("purchasers".equals(column) || "purchaser".equals(column)) {
                val = ((DynamicObject) columnVal).get("number");
            } else if ("project".equals(column)) {
                val = ((DynamicObject) columnVal).get("billno");
            } else {
                val = super.getRowVal(col, column, i);
            }
        } else {
            val = super.getRowVal(col, column, i);
        }
        return val;
    }

    /**
     * 重写分录状态默认值
     * @param column
     * @param index
     * @param val
     * @param msg
     */
    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg){
        // These columns ignore the sheet value. demandstatus is always A, even when B is picked
        // from the drop-down; demandqty, reqqty2 and project become 0, and sourceno becomes empty.
        if("demandstatus".equals(column)){
            return "A";
        }
        if("demandqty".equals(column)){
            return 0;
        }
        if("reqqty2".equals(column)){
            return 0;
        }
        if("sourceno".equals(column)){
            return "";
        }
        if("project".equals(column)){
            return 0;
        }
        return super.getVal(column, index, val, msg);
    }

    /**
     * 重写bdPro名称，默认为name
     * @param column 列key
     */
    @Override
    protected String getBdPro(String column) {
        // Reference columns are matched by name unless they are material, purchasers or purchaser,
        // which are matched by number.
        String bdPro = "name";
        if ("material".equals(column)) {  // 物料通过编码找到基础资料
            bdPro = "number";
        }
        if ("purchasers".equals(column) || "purchaser".equals(column)) {
            bdPro = "number";
        }
        return bdPro;
    }

    /**
     * 重写币别精度值
     * @param index
     */
    protected DynamicObject getCurrency(int index) {
        // The row index is not used; every row takes the header currency.
        return getModel().getDataEntity().getDynamicObject("currency");
    }

    /**
     * 重写获取计量单位的精度值
     * @param col     导入数据
     * @param column  列key
     * @param rowIndex 行标
     */
    @Override
    public int getScale(DynamicObject col, String column, int rowIndex) {
        // The qty scale follows the precision of that row's unit. If the row has no unit object,
        // the base class decides.
        IDataModel model = this.getModel();
        if ("qty".equals(column)) {
            Object unit = model.getValue("unit", rowIndex);
            if (unit instanceof DynamicObject) {
                return ((DynamicObject) unit).getInt("precision");
            }
        }
        return super.getScale(col, column, rowIndex);
    }

    /**
     * Filled on the first getMustInputProMap call and reused afterwards. It maps four required
     * entry fields to their display names.
     */
    private Map<String, String> mustInputProMap = new HashMap(8);    // 设置必录项对应字典

    /**
     * 重写必录项对应字典
     */
    @Override
    public Map<String, String> getMustInputProMap() {
        if (this.mustInputProMap.size() == 0) {
            this.mustInputProMap.put("entryentity.linenumber", ResManager.loadKDString("需求申请分录.行号", "SrcApplyImportEdit_2", "scm-src-formplugin", new Object[0]));
            this.mustInputProMap.put("entryentity.materialname", ResManager.loadKDString("需求申请分录.物料名称", "SrcApplyImportEdit_3", "scm-src-formplugin", new Object[0]));
            this.mustInputProMap.put("entryentity.reqqty", ResManager.loadKDString("需求申请分录.需求数量", "SrcApplyImportEdit_4", "scm-src-formplugin", new Object[0]));
            this.mustInputProMap.put("entryentity.unit", ResManager.loadKDString("需求申请分录.计量单位", "SrcApplyImportEdit_8", "scm-src-formplugin", new Object[0]));
        }
        return this.mustInputProMap;
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Adds nothing beyond the base behaviour.
        super.beforeUpload(evt);
    }

    /**
     * 重写创建新分录前的操作方法
     * 有成功导入的数据时，先清空原有分录
     * @param ts
     * @param successCount
     */
    @Override
    public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {
        // Existing rows are removed only when at least one row imported successfully, so a fully
        // failed import leaves the bill's rows untouched.
        super.beforeBatchCreateNewEntry(ts, successCount);
        if(successCount > 0){
            this.getModel().deleteEntryData(this.getEntryKey());
        }
    }


    /**
     * 重写导入完行的操作方法
     * 根据导入的需求数量，设置数量
     * @param ts
     * @param rowIndex
     * @param isUpdate
     */
    @Override
    protected void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate){
        super.afterImportOneRow(ts, rowIndex, isUpdate);
        // qty follows the imported reqqty on each row. A missing reqqty leaves qty as it was.
        Object reqqty = ts.get("reqqty", rowIndex);
        if(Objects.nonNull(reqqty)){
            ts.set("qty", reqqty, rowIndex);
        }
    }

    /**
     * 导入完成后逐行按数量重新计算
     */
    @Override
    protected void afterImport() {
        super.afterImport();
        // Each row is selected before proChanged runs with qty, so the calculation runs row by
        // row; three rows give three selections and three calls.
        ICal cal = new SrcCalImpl();
        EntryGrid grid = (EntryGrid) this.getControl(this.getEntryKey());
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(this.getEntryKey());
        for(int i = 0; i < entryRows.size(); i++){
            grid.selectRows(i, true);
            cal.proChanged(this.getModel(), this.getEntryKey(), "qty");
        }
    }

    /**
     *  重写必录字段判断逻辑
     * @param isUpdate  是否更新
     * @param updateRowIndex   update行
     * @param rowMsg        row信息
     * @param importDataMap   导入集合
     * @return
     */
    @Override
    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        // When the sheet has a unit, SrcExAndImportUtil alone decides and the base check is
        // skipped. For an update it receives the material already on that row, and for a new row
        // it receives null. Without a unit, the base required-field check applies. An update needs
        // a non-null updateRowIndex.
        Object proVal = importDataMap.get("unit");    // 获取Excel中单位的值
        if (null != proVal){
            Object material = null;
            if (isUpdate) {
                material = getModel().getValue("material", updateRowIndex.intValue());
            }
            return SrcExAndImportUtil.validateMaterialUnit(isUpdate, material, rowMsg, importDataMap);
        }
        return super.isImport(isUpdate, updateRowIndex, rowMsg, importDataMap);
    }

}
