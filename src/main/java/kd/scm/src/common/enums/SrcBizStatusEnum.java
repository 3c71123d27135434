/*
 * Maps the closed business status onto the bill-status code, so both statuses compare against one
 * value through getVal.
 */
package kd.scm.src.common.enums;

import kd.scm.common.enums.BillStatusEnum;

/**
 * 寻源单据业务状态：业务状态沿用单据状态的编码（如已关闭）。
 */
public enum SrcBizStatusEnum {

    /** 已关闭 */
    CLOSED(BillStatusEnum.CLOSED.getVal());

    private final String val;

    SrcBizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
