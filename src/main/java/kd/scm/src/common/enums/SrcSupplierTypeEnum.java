/*
 * Maps supplier-type dropdown values to localized names. SrcContractUtils compares the value of
 * SRC_SUPPLIER_TMP with a row's suppliertype to find temporary suppliers. getName resolves the
 * text through ResManager on each call.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采购清单供应商类型：下拉值为供应商所在的实体标识。
 */
public enum SrcSupplierTypeEnum {

    /** 注册供应商 */
    SRC_SUPPLIER("src_supplier", "注册供应商", "SrcSupplierTypeEnum_0"),
    /** 临时供应商 */
    SRC_SUPPLIER_TMP("src_supplier_tmp", "临时供应商", "SrcSupplierTypeEnum_1"),
    /** 用户 */
    BOS_USER("bos_user", "用户", "SrcSupplierTypeEnum_2"),
    /** 正式供应商 */
    BD_SUPPLIER("bd_supplier", "正式供应商", "SrcSupplierTypeEnum_3");

    private final String value;
    private final String name;
    private final String resId;

    SrcSupplierTypeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "scm-src-common", new Object[0]);
    }

    /**
     * 下拉值转名称，未知值返回空串。
     */
    public static String getNameByValue(String value) {
        for (SrcSupplierTypeEnum type : values()) {
            // type.value is the receiver of equals, so a null value matches no constant and an
            // empty string is returned.
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return "";
    }
}
