/*
 * Maps a scorer's veto flag code, "0" or "1", to a localized yes/no label, and getMessageByCode
 * also accepts boolean text.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评分人否决标记。
 */
public enum SrcVetoEnum {

    /** 未否决 */
    NOT_VETO("0", "否", "SrcVetoEnum_0"),
    /** 否决 */
    VETO("1", "是", "SrcVetoEnum_1");

    private final String code;
    private final String message;
    private final String resId;

    SrcVetoEnum(String code, String message, String resId) {
        this.code = code;
        this.message = message;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        // The stored Chinese text is the fallback, and the label is looked up by resId in the
        // scm-src-common resource project.
        return ResManager.loadKDString(message, resId, "scm-src-common", new Object[0]);
    }

    /**
     * 按编码取名称；布尔文本 true/false 视同 1/0，未知编码返回空串。
     */
    public static String getMessageByCode(String code) {
        String key = code;
        // The match ignores case, so "TRUE" resolves to VETO's label; a null code matches no
        // constant and yields "".
        if ("true".equalsIgnoreCase(code)) {
            key = VETO.code;
        } else if ("false".equalsIgnoreCase(code)) {
            key = NOT_VETO.code;
        }
        for (SrcVetoEnum value : values()) {
            if (value.code.equals(key)) {
                return value.getMessage();
            }
        }
        return "";
    }
}
