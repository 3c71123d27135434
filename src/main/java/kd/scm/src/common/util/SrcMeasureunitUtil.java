package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Units of measure of materials.
 */
public class SrcMeasureunitUtil {

    /**
     * The ids of the units a material may be bought in: its base unit, the purchase units of its
     * purchase information (bd_materialpurchaseinfo) and the units of its conversions
     * (bd_multimeasureunit). The material may be given as a bd_material or as one of its
     * business views (then its masterid names the material).
     */
    public static List<Object> getUnitIdsByMaterial(DynamicObject material) {
        Set<Object> unitIds = new LinkedHashSet<>();
        if (null == material) {
            return new ArrayList<>(unitIds);
        }
        long masterId = hasProperty(material, "masterid") ? PdsCommonUtils.object2Long(material.get("masterid")) : 0L;
        if (masterId == 0L) {
            masterId = PdsCommonUtils.object2Long(material.getPkValue());
        }
        long baseUnitId = hasProperty(material, "baseunit") ? PdsCommonUtils.object2Long(material.get("baseunit"))
                : 0L;
        if (baseUnitId == 0L && masterId > 0) {
            DynamicObject materialRow = QueryServiceHelper.queryOne("bd_material", "baseunit",
                    new QFilter("id", "=", masterId).toArray());
            baseUnitId = null == materialRow ? 0L : PdsCommonUtils.object2Long(materialRow.get("baseunit"));
        }
        if (baseUnitId > 0) {
            unitIds.add(baseUnitId);
        }
        if (masterId > 0) {
            QFilter masterFilter = new QFilter("masterid", "=", masterId);
            for (DynamicObject row : QueryServiceHelper.query("bd_materialpurchaseinfo", "purchaseunit",
                    masterFilter.toArray())) {
                long unitId = PdsCommonUtils.object2Long(row.get("purchaseunit"));
                if (unitId > 0) {
                    unitIds.add(unitId);
                }
            }
            for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                    new QFilter("materialid", "=", masterId).toArray())) {
                long unitId = PdsCommonUtils.object2Long(row.get("measureunitid"));
                if (unitId > 0) {
                    unitIds.add(unitId);
                }
            }
        }
        return new ArrayList<>(unitIds);
    }
}
