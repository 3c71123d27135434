/* Replacement of the shared SCM library: quantity conversion between the units of a material. */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Unit conversions of a material are the rows of bd_multimeasureunit: "materialid" (the material,
 * bd_material), "measureunitid" (the unit) and "numerator"/"denominator": one of that unit is
 * numerator/denominator of the material's base unit. The base unit itself converts 1:1.
 */
public class CommonUtil {

    private static final int DEFAULT_SCALE = 10;

    /**
     * The quantity qty in srcUnit converted into desUnit for the material. A quantity in the same
     * unit is returned as it is; a unit with no conversion counts as the base unit. The result is
     * rounded half up to desUnit's "precision" when it has one.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        long srcUnitId = SrmCommonUtil.toLong(srcUnit);
        long desUnitId = SrmCommonUtil.toLong(desUnit);
        if (srcUnitId == desUnitId || material == null || srcUnitId == 0L || desUnitId == 0L) {
            return qty;
        }
        long materialId = materialIdOf(material);
        long baseUnitId = baseUnitOf(material, materialId);
        BigDecimal baseQty = qty.multiply(rateOf(materialId, srcUnitId, baseUnitId));
        BigDecimal result = baseQty.divide(rateOf(materialId, desUnitId, baseUnitId), DEFAULT_SCALE,
                RoundingMode.HALF_UP);
        int precision = desUnit.containsProperty("precision") ? desUnit.getInt("precision") : -1;
        if (precision >= 0 && desUnit.get("precision") != null) {
            return result.setScale(precision, RoundingMode.HALF_UP);
        }
        BigDecimal stripped = result.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /** How many base units one of the unit is. */
    private static BigDecimal rateOf(long materialId, long unitId, long baseUnitId) {
        if (unitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("materialid", "=", materialId);
        filter.and("measureunitid", "=", unitId);
        DynamicObject conversion = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                filter.toArray());
        if (conversion == null) {
            return BigDecimal.ONE;
        }
        BigDecimal numerator = conversion.getBigDecimal("numerator");
        BigDecimal denominator = conversion.getBigDecimal("denominator");
        if (numerator.signum() == 0) {
            return BigDecimal.ONE;
        }
        if (denominator.signum() == 0) {
            return numerator;
        }
        return numerator.divide(denominator, DEFAULT_SCALE, RoundingMode.HALF_UP);
    }

    /** The material (bd_material) id; a business view of a material names it in "masterid". */
    private static long materialIdOf(DynamicObject material) {
        if (material.containsProperty("masterid")) {
            long masterId = SrmCommonUtil.toLong(material.get("masterid"));
            if (masterId != 0L) {
                return masterId;
            }
        }
        return SrmCommonUtil.toLong(material);
    }

    /** The base unit of the material, from the object or else from the stored material. */
    private static long baseUnitOf(DynamicObject material, long materialId) {
        if (material.containsProperty("baseunit")) {
            long baseUnitId = SrmCommonUtil.toLong(material.get("baseunit"));
            if (baseUnitId != 0L) {
                return baseUnitId;
            }
        }
        DynamicObject stored = QueryServiceHelper.queryOne("bd_material", "baseunit",
                new QFilter("id", "=", materialId).toArray());
        return stored == null ? 0L : stored.getLong("baseunit");
    }
}
