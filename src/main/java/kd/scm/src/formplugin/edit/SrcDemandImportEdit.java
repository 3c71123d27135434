/*
 * Handles Excel import and export of the demand bill's entry grid by overriding hooks of
 * AbstractBillImportEdit. For export, it picks the entry key, drops two columns, and formats
 * material and tax item cells. For import, it resolves units and categories by number and then by
 * name, and tax items by rate, and it checks material/unit pairs. An import first empties the
 * entry and copies each row's qty into reqqty2. Afterwards it clears decisionitem, recalculates
 * every row and saves the bill.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.cal.ICal;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.src.common.util.SrcExAndImportUtil;

public class SrcDemandImportEdit extends AbstractBillImportEdit {

    /**
     * getEntryKey returns this value, so every hook that builds keys or reads rows uses this
     * entry. itemClick resets it before exporting.
     */
    String entryentity = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar may be absent from the form. When it is present, this plugin receives both
        // its uploads and its item clicks.
        final Toolbar advToolBar2 = this.getControl("advcontoolbarap11");
        if (null != advToolBar2) {
            advToolBar2.addUploadListener(this);
            advToolBar2.addItemClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // exportdatanotyear exports the entryentity rows through the base class's exportData.
            case "exportdatanotyear":
                this.entryentity = "entryentity";
                exportData();
                break;
            default:
                break;
        }

    }

    /**
     * Rows are identified by material1, which is also exported as the material number in
     * getRowVal.
     */
    protected String getUniqueColumnName() {
        return "material1";
    }

    @Override
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        super.setColumn(excelDataEntity);
        // The column list is copied before purlistentry_fj and taxrate are removed. The copy is
        // then set back, so those two columns never appear.
        List<String> columnKeyList = new ArrayList<>(excelDataEntity.getColumnKeyList());
        columnKeyList.remove("purlistentry_fj");
        columnKeyList.remove("taxrate");
        excelDataEntity.setColumnKeyList(columnKeyList);
    }

    @Override
    protected void addComment(Map<String, String> commentMap) {
        super.addComment(commentMap);
        // unit2 and category2 carry the same hint, matching the number-then-name lookup in
        // getBdValByCodeOrName.
        commentMap.put("unit2", ResManager
                .loadKDString("请输入编码或名称，系统将优先按编码匹配；编码无匹配结果时，再按名称匹配。", "SrcDemandImportEdit_5", "scm-src-formplugin", new Object[0]));
        commentMap.put("category2", ResManager
                .loadKDString("请输入编码或名称，系统将优先按编码匹配；编码无匹配结果时，再按名称匹配。", "SrcDemandImportEdit_5", "scm-src-formplugin", new Object[0]));
    }

    @Override
    public Object getRowVal(DynamicObject col, String column, int i) {
        // Empty cells export as an empty string. material1 exports its number, and taxitem exports
        // its rate without trailing zeros, so 13.00 becomes "13". All other values use the base
        // formatting.
        Object val = "";
        Object columnVal = col.get(column);
        if (columnVal == null) {
            val = "";
        } else if (columnVal instanceof DynamicObject) {
            if ("material1".equals(column)) {
                val = ((DynamicObject) columnVal).get("number");
            } else if (column.equals("taxitem")) {
                val = ((DynamicObject) columnVal).getBigDecimal("taxrate");
                //导出税率时去掉末尾的零
                val = ((BigDecimal) val).stripTrailingZeros().toPlainString();
            } else {
                val = super.getRowVal(col, column, i);
            }
        } else {
            val = super.getRowVal(col, column, i);
        }
        return val;
    }

    @Override
    protected String getBdPro(String column) {
        // Base data columns are matched by name by default. material1, purchasers and purchaser
        // are matched by number instead.
        String bdPro = "name";
        if ("material1".equals(column) || "purchasers".equals(column) || "purchaser".equals(column)) {
            bdPro = "number";
        }
        return bdPro;
    }

    @Override
    protected Object getBdVal(String column, String bdKey, Object val) {
        // taxitem is resolved by rate, and unit2 and category2 by number then name. Any other
        // column uses the base lookup.
        if (column.equals("taxitem")) {
            return getTaxItem(val, bdKey);
        }
        if ("unit2".equals(column) || "category2".equals(column)) {
            return getBdValByCodeOrName(column, bdKey, val);
        }
        return super.getBdVal(column, bdKey, val);
    }

    private Object getBdValByCodeOrName(String column, String bdKey, Object val) {
        // Blank input returns null. Otherwise number is tried first and then name, and a value
        // that matches neither returns 0L. Blank input and an unmatched value therefore give
        // different results.
        if (null == val || String.valueOf(val).trim().length() == 0) {
            return null;
        }
        DynamicObject bdObj = queryBaseData(column, bdKey, "number", val);
        if (null != bdObj) {
            return bdObj.get("id");
        }
        bdObj = queryBaseData(column, bdKey, "name", val);
        if (null != bdObj) {
            return bdObj.get("id");
        }
        return 0L;
    }

    /**
     * 按税率匹配税目
     */
    private Object getTaxItem(Object val, String bdKey) {
        // Text that does not parse as a number returns 0L without a query. Otherwise the first tax
        // item whose taxrate equals the parsed value is used, so "13" finds the item with rate 13.
        // No match also gives 0L.
        Object taxItemId = 0L;
        try {
            val = new BigDecimal(String.valueOf(val));
        } catch (NumberFormatException e) {
            return taxItemId;
        }
        QFilter filter = new QFilter("taxrate", "=", val);
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[]{filter});
        if (null != obj) {
            taxItemId = obj.get("id");
        }
        return taxItemId;
    }

    @Override
    protected String getEntryKey() {
        return this.entryentity;
    }

    @Override
    public int getScale(DynamicObject col, String column, int rowIndex) {
        // qty uses the precision of the row's unit2 when a unit is set. Every other column, and
        // qty with no unit, falls back to the base scale.
        IDataModel model = this.getModel();
        if ("qty".equals(column)) {
            Object unit = model.getValue("unit2", rowIndex);
            if (unit instanceof DynamicObject) {
                return ((DynamicObject) unit).getInt("precision");
            }
        }
        return super.getScale(col, column, rowIndex);
    }

    @Override
    protected Map<String, String> getMustInputProMap() {
        // Keys take the form entry.field, so the three required columns follow whatever
        // getEntryKey returns.
        Map<String, String> mustInputProMap = super.getMustInputProMap();
        mustInputProMap.put(getEntryKey() + "." + "materialname", ResManager.loadKDString("标的名称", "SrcDemandImportEdit_0", "scm-src-formplugin", new Object[0]));
        mustInputProMap.put(getEntryKey() + "." + "qty", ResManager.loadKDString("寻源数量", "SrcDemandImportEdit_1", "scm-src-formplugin", new Object[0]));
        mustInputProMap.put(getEntryKey() + "." + "unit2", ResManager.loadKDString("计量单位", "SrcDemandImportEdit_2", "scm-src-formplugin", new Object[0]));
        return mustInputProMap;
    }

    @Override
    protected void beforeImport() {
        // 导入前先清空分录数据
        super.beforeImport();
        // Every existing row of the entry is removed first, so an import replaces the rows rather
        // than appending to them.
        this.getModel().deleteEntryData(getEntryKey());
    }

    @Override
    protected void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {
        super.afterImportOneRow(ts, rowIndex, isUpdate);
        // Each imported row's reqqty2 starts equal to its imported qty.
        ts.set("reqqty2", ts.get("qty", rowIndex), rowIndex);
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // decisionitem is cleared on each row of "entry" before the amounts are recalculated.
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getEntryEntity("entry");
        for (int i = 0; i < rows.size(); i++) {
            this.getModel().setValue("decisionitem", null, i);
        }
        ICal cal = new SrcCalImpl();
        EntryGrid grid = this.getControl(getEntryKey());
        DynamicObjectCollection entryRows = (DynamicObjectCollection) this.getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < entryRows.size(); i++) {
            // Row i is selected before cal.proChanged runs with "qty" as the changed field.
            // propertyChanged in the demand edit plugin uses the same select-then-calculate order.
            grid.selectRows(i, true);
            cal.proChanged(this.getModel(), getEntryKey(), "qty");
        }
        saveAndRemoveCache();
    }

    private void saveAndRemoveCache() {
        // The cached src_demandf7two type data is cleared first. The whole bill is then saved with
        // its entries loaded, so an import is persisted without a separate save.
        BusinessDataServiceHelper.removeCache(BusinessDataServiceHelper.newDynamicObject("src_demandf7two").getDynamicObjectType());
        // 保存当前单据
        SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
    }

    /**
     * 导入校验数据判断
     */
    @Override
    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        // When unit2 is given, it is copied to unit. A new row also copies material1 to material,
        // while an update reads material1 from the row being updated.
        // SrcExAndImportUtil.validateMaterialUnit then decides whether the row imports; without
        // unit2 the base check decides.
        Object proVal = importDataMap.get("unit2");
        if (null != proVal) {
            Object material = null;
            importDataMap.put("unit", proVal);
            if (isUpdate) {
                material = this.getModel().getValue("material1", updateRowIndex.intValue());
            } else {
                importDataMap.put("material", importDataMap.get("material1"));
            }
            return SrcExAndImportUtil.validateMaterialUnit(isUpdate, material, rowMsg, importDataMap);
        } else {
            return super.isImport(isUpdate, updateRowIndex, rowMsg, importDataMap);
        }
    }

    /**
     * Any exception from creating the rows becomes a formatted message line on msgSb, and the
     * method returns false. The caller sees a failure flag instead of the exception.
     */
    public boolean batchCreateNewEntryRow(TableValueSetter ts, StringBuilder msgSb) {
        boolean status = true;
        try {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(this.getEntryKey(), ts);
        } catch (Exception e) {
            String info = ResManager.loadKDString("导入的数据格式有误，详情参考：%s。", "SrcDemandImportEdit_3", "scm-src-formplugin", new Object[0]);
            msgSb.append(String.format(info, e.getMessage()));
            msgSb.append('\n');
            status = false;
        }
        return status;
    }
}
