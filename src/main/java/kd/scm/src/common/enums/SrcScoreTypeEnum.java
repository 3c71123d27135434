/*
 * Pairs each score type code with a name that is resolved through ResManager each time getMessage
 * runs; getMessageByCode scans all constants by code.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评分指标的评分类型：符合性审查只判合格与否，打分按分值评分。
 */
public enum SrcScoreTypeEnum {

    /** 符合性审查 */
    CONFORMITY("1", "符合性审查", "SrcScoreTypeEnum_0"),
    /** 打分 */
    SCORING("2", "打分", "SrcScoreTypeEnum_1");

    private final String code;
    private final String message;
    private final String resId;

    SrcScoreTypeEnum(String code, String message, String resId) {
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
        for (SrcScoreTypeEnum value : values()) {
            // Because the stored code is the receiver of equals, a null code cannot throw and
            // simply yields an empty string.
            if (value.code.equals(code)) {
                return value.getMessage();
            }
        }
        return "";
    }
}
