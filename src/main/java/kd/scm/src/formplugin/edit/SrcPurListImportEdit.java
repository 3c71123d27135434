package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.edit.AbstractBillImportEdit;

/**
 * 采购清单 Excel引入引出插件
 * <p>
 * Exports the rows of a purchase-list component (entryentity) and imports quotes back into them.
 * Each row stands for a line of the purchase list ("purlist", exported as its id), and a sheet row
 * updates the entry row of the same line. The references of a row (material, supplier, unit ...)
 * belong to its line: they are exported for reading but are virtual for the import, which leaves
 * them as they are; only the columns that {@link #unVirtual()} names are imported like the plain
 * columns. After an import the rows are grouped by item ({@link #getGroupVal}: the material, else
 * the material name), and a supplier that appears twice in one item is reported.
 */
public class SrcPurListImportEdit extends AbstractBillImportEdit {

    /** 采购清单行 */
    private static final String PURLIST = "purlist";

    @Override
    protected String getUniqueColumnName() {
        return PURLIST;
    }

    @Override
    public Object getRowVal(DynamicObject col, String column, int index) {
        if (PURLIST.equals(column)) {
            Object purlist = null == col ? null : col.get(column);
            return purlist instanceof DynamicObject ? String.valueOf(((DynamicObject) purlist).getPkValue()) : "";
        }
        return super.getRowVal(col, column, index);
    }

    /**
     * Virtual columns (the purchase-list line and the references that are not in
     * {@link #unVirtual()}) are not imported: they give null and keep the row's value.
     */
    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        if (isVirtual(column)) {
            return null;
        }
        return super.getVal(column, index, val, msg);
    }

    /**
     * A reference is found by the property it is exported with ({@link #getBdPro}); a text of
     * digits that names none is also taken as the reference's id, as some purchase-list templates
     * export references by id.
     */
    @Override
    protected Object getBdVal(String column, String bdKey, Object val) {
        Object bdVal = super.getBdVal(column, bdKey, val);
        if (null == bdVal || !isZeroId(bdVal)) {
            return bdVal;
        }
        String text = String.valueOf(val).trim();
        if (text.matches("\\d{1,18}")) {
            long id = Long.parseLong(text);
            if (QueryServiceHelper.exists(bdKey, id)) {
                return id;
            }
        }
        return bdVal;
    }

    /**
     * 引入时按实际值处理的基础资料列（其余基础资料列随采购清单行，不引入）
     *
     * @return a new list, to which subclasses may add
     */
    protected List<String> unVirtual() {
        return new ArrayList<>();
    }

    /**
     * 分组值：行上该属性的值，基础资料取其引出时的属性（{@link #getBdPro}），空值为 ""
     *
     * @param col the entry row
     * @param pro the property
     * @return the text the row is grouped by for this property
     */
    protected String getGroupVal(DynamicObject col, String pro) {
        if (null == col || !col.containsProperty(pro)) {
            return "";
        }
        Object val = col.get(pro);
        if (val instanceof DynamicObject) {
            val = ((DynamicObject) val).get(getBdPro(pro));
        }
        return null == val ? "" : String.valueOf(val).trim();
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        String message = getRepeatSupplierMessage();
        if (message.length() > 0) {
            this.getView().showTipNotification(message);
        }
    }

    /**
     * 同一标的（物料，无物料时为标的名称）下供应商重复的行
     */
    private String getRepeatSupplierMessage() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(getEntryKey());
        Map<String, Integer> firstRowMap = new HashMap<>(rows.size());
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String supplierKey = getGroupVal(row, "supplier") + '\u0001' + getGroupVal(row, "suppliername");
            if (supplierKey.length() == 1) {
                continue;
            }
            String itemKey = getGroupVal(row, "bidmaterial");
            if (itemKey.isEmpty()) {
                itemKey = getGroupVal(row, "materialnane");
            }
            if (itemKey.isEmpty()) {
                continue;
            }
            Integer firstRow = firstRowMap.putIfAbsent(itemKey + '\u0001' + supplierKey, i);
            if (null != firstRow) {
                message.append(String.format(ResManager.loadKDString("第%1$s行与第%2$s行的标的及供应商重复。",
                        "SrcPurListImportEdit_0", "scm-src-formplugin", new Object[0]), i + 1, firstRow + 1))
                        .append('\n');
            }
        }
        return message.toString().trim();
    }

    /**
     * 是否虚拟列：采购清单行，以及不在 {@link #unVirtual()} 中的基础资料列
     */
    private boolean isVirtual(String column) {
        if (PURLIST.equals(column)) {
            return true;
        }
        return null != getBdKey(column) && !unVirtual().contains(column);
    }
}
