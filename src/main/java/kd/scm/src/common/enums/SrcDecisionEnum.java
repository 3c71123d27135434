/*
 * Holds the two-party contract-type code used in decisions, read through getCode.
 */
package kd.scm.src.common.enums;

/**
 * 定标签约合同类型：双方合同只由采购方与中标供应商签约，签约比例默认为100。
 */
public enum SrcDecisionEnum {

    /** 双方合同 */
    TWO_SIDES("1");

    private final String code;

    SrcDecisionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
