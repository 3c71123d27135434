/* Replacement of the shared SCM library: the status ("bizstatus") of a scoring task row. */
package kd.scm.common.enums;

/**
 * The status of a scorer's task: waiting, being scored, scored.
 */
public enum SrmScoreStatusEnum {

    /** 待评标 */
    UNSCORED("A", "待评标"),
    /** 评标中 */
    SCORING("B", "评标中"),
    /** 已评标 */
    SCORED("C", "已评标");

    private final String value;
    private final String name;

    SrmScoreStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The stored value. */
    public String getValue() {
        return value;
    }

    /** The caption. */
    public String getName() {
        return name;
    }

    /** The status stored as the value, or null when no status has it. */
    public static SrmScoreStatusEnum fromVal(String value) {
        for (SrmScoreStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
