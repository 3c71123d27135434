package kd.scm.src.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Checks of the Excel import of sourcing bills.
 */
public class SrcExAndImportUtil {

    /**
     * Checks the unit of an imported row: it must be a known unit (bd_measureunits, by number, or
     * by name) and, when the row names a material (in the file, or the updated row's own material),
     * one of the material's units (SrcMeasureunitUtil). A failed check adds its reason to rowMsg and
     * gives false.
     *
     * @param isUpdate      whether the row updates an existing entry row
     * @param material      the updated row's material, when isUpdate
     * @param rowMsg        the row's messages
     * @param importDataMap the row's values from the file (unit, material)
     */
    public static boolean validateMaterialUnit(boolean isUpdate, Object material, StringBuilder rowMsg,
            Map<String, Object> importDataMap) {
        String unitText = getText(importDataMap.get("unit"));
        if (unitText.isEmpty()) {
            append(rowMsg, ResManager.loadKDString("计量单位不能为空。", "SrcExAndImportUtil_0", "scm-src-common",
                    new Object[0]));
            return false;
        }
        DynamicObject unitObj = findBaseData("bd_measureunits", "id,number,name", unitText);
        if (null == unitObj) {
            append(rowMsg, String.format(ResManager.loadKDString("计量单位“%s”不存在。", "SrcExAndImportUtil_1",
                    "scm-src-common", new Object[0]), unitText));
            return false;
        }
        DynamicObject materialObj = null;
        String materialText = getText(importDataMap.get("material"));
        if (!materialText.isEmpty()) {
            materialObj = findBaseData("bd_material", "id,number,name,baseunit,masterid", materialText);
            if (null == materialObj) {
                append(rowMsg, String.format(ResManager.loadKDString("物料“%s”不存在。", "SrcExAndImportUtil_2",
                        "scm-src-common", new Object[0]), materialText));
                return false;
            }
        } else if (isUpdate && material instanceof DynamicObject) {
            materialObj = (DynamicObject) material;
        }
        if (null == materialObj) {
            return true;
        }
        List<Object> unitIds = SrcMeasureunitUtil.getUnitIdsByMaterial(materialObj);
        long unitId = PdsCommonUtils.object2Long(unitObj.get("id"));
        for (Object id : unitIds) {
            if (PdsCommonUtils.object2Long(id) == unitId) {
                return true;
            }
        }
        append(rowMsg, String.format(ResManager.loadKDString("计量单位“%1$s”不是物料“%2$s”的计量单位。",
                "SrcExAndImportUtil_3", "scm-src-common", new Object[0]), unitText, materialObj.getString("name")));
        return false;
    }

    /** The text of an imported value: a base-data value comes as a map with its number (or name). */
    private static String getText(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Object text = null != map.get("number") ? map.get("number") : map.get("name");
            return null == text ? "" : String.valueOf(text).trim();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return null == value ? "" : String.valueOf(value).trim();
    }

    /** The base data whose number, else name, else id (the import hands base data over as ids) is the text. */
    private static DynamicObject findBaseData(String entityName, String selectFields, String text) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, selectFields,
                new QFilter("number", "=", text).toArray());
        if (null == row) {
            row = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter("name", "=", text).toArray());
        }
        if (null == row && text.matches("\\d{1,18}")) {
            row = QueryServiceHelper.queryOne(entityName, selectFields,
                    new QFilter("id", "=", Long.valueOf(text)).toArray());
        }
        return row;
    }

    private static void append(StringBuilder rowMsg, String message) {
        if (null == rowMsg) {
            return;
        }
        rowMsg.append(message);
    }
}
