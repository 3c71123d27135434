/* Replacement of the shared sourcing library: the preset source types (numbers of the source-type base data) and the operations that push a demand into each. */
package kd.scm.pds.common.enums;

import java.util.HashSet;
import java.util.Set;

/**
 * The preset source types. The value is the number of the source type ("sourcetype.number"); the
 * operate key is the sourcing operation of a demand that starts a sourcing of this type.
 */
public enum SourceTypeEnums {

    /** 电子竞价 */
    VIE("C011301", "电子竞价", "tovie"),
    /** 电子拍卖 */
    ELECTRONIC_AUCTION("C011302", "电子拍卖", "toauction"),
    /** 直接采购 */
    DIRECT_PUR("C011303", "直接采购", "todirectpur"),
    /** 网上采购 */
    NET_PUR("C011304", "网上采购", "tonetpur"),
    /** 内部销售 */
    INTERNAL_SALE("C011305", "内部销售", "tointernalsale"),
    /** 确定价格采购 */
    CONFIRM_PRICE("C011306", "确定价格采购", "toconfirmprice"),
    /** 录入价格 */
    INPUT_PRICE("C011307", "录入价格", "toinputprice"),
    /** 单一来源谈判 */
    NEGOTIATE_SOLE("C011308", "单一来源谈判", "tonegotiatesole"),
    /** 单一来源谈判（二） */
    NEGOTIATE_SOLE2("C011309", "单一来源谈判（二）", "tonegotiatesole2"),
    /** 方案授标 */
    SCHEME_AWARD("C011310", "方案授标", "toschemeaward"),
    /** 方案授标（二） */
    SCHEME_AWARD2("C011311", "方案授标（二）", "toschemeaward2"),
    /** 变卖处置 */
    SELL_OFF("C011312", "变卖处置", "toselloff");

    private final String value;
    private final String name;
    private final String operateKey;

    SourceTypeEnums(String value, String name, String operateKey) {
        this.value = value;
        this.name = name;
        this.operateKey = operateKey;
    }

    /** The number of the source type. */
    public String getValue() {
        return value;
    }

    /** The caption. */
    public String getName() {
        return name;
    }

    /** The sourcing operation of a demand that starts a sourcing of this type. */
    public String getOperateKey() {
        return operateKey;
    }

    /** The source-type numbers given, as a set that the caller may change (blank ones left out). */
    public static Set<String> getValues(String... values) {
        Set<String> result = new HashSet<>();
        if (values == null) {
            return result;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /** The number of the source type that the operation starts, or null when it starts none. */
    public static String getValueByOperateKey(String operateKey) {
        for (SourceTypeEnums type : values()) {
            if (type.operateKey.equals(operateKey)) {
                return type.value;
            }
        }
        return null;
    }

    /**
     * The operations that start the source types with these numbers; all sourcing operations when
     * values is null. The set may be changed by the caller.
     */
    public static Set<String> getOperateKeysByValues(Set<String> values) {
        Set<String> operateKeys = new HashSet<>();
        for (SourceTypeEnums type : values()) {
            if (values == null || values.contains(type.value)) {
                operateKeys.add(type.operateKey);
            }
        }
        return operateKeys;
    }
}
