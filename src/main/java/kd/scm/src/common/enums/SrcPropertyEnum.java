/*
 * Pairs each indicator property code with a name. getMessage resolves the name through ResManager
 * on every call, and getMessageByCode scans all constants for a matching code.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评分指标属性：定性指标按选项评分，定量指标按取值区间评分。
 */
public enum SrcPropertyEnum {

    /** 定性指标 */
    QUALITATIVE("1", "定性指标", "SrcPropertyEnum_0"),
    /** 定量指标 */
    QUANTITATIVE("2", "定量指标", "SrcPropertyEnum_1");

    private final String code;
    private final String message;
    private final String resId;

    SrcPropertyEnum(String code, String message, String resId) {
        this.code = code;
        this.message = message;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, resId, "scm-src-common", new Object[0]);
    }

    /**
     * 按编码取名称，未知编码返回空串。
     */
    public static String getMessageByCode(String code) {
        for (SrcPropertyEnum value : values()) {
            // The match is value.code.equals(code), so a null or unknown code matches nothing and
            // the method returns an empty string.
            if (value.code.equals(code)) {
                return value.getMessage();
            }
        }
        return "";
    }
}
