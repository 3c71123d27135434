/*
 * Pairs each score method code with a name. getMessage resolves the name through ResManager on
 * each call, and getMessageByCode finds the constant whose code matches.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评分方法：百分制按0到100录入（合格即100），分值制按指标分值录入。
 */
public enum SrcScoreMethodEnum {

    /** 百分制 */
    PERCENTAGE("1", "百分制", "SrcScoreMethodEnum_0"),
    /** 分值制 */
    SCORE("2", "分值制", "SrcScoreMethodEnum_1");

    private final String code;
    private final String message;
    private final String resId;

    SrcScoreMethodEnum(String code, String message, String resId) {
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
        for (SrcScoreMethodEnum value : values()) {
            // The comparison is value.code.equals(code), so a null code gives an empty string
            // instead of throwing.
            if (value.code.equals(code)) {
                return value.getMessage();
            }
        }
        return "";
    }
}
