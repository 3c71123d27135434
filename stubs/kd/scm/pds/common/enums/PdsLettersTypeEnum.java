/* Replacement of the shared sourcing library: the kinds of notice letters sent to suppliers. */
package kd.scm.pds.common.enums;

/**
 * The kinds of notices a supplier gets about a decision. Their values are the award results of a
 * purchase-list row ("result"): won "1", candidate "2", lost "3", pre-won "5", so that a result
 * names the letter a supplier gets.
 */
public enum PdsLettersTypeEnum {

    /** 中标 */
    WIN("1", "中标"),
    /** 候选 */
    ALTERNATE("2", "候选"),
    /** 未中标 */
    LOSE("3", "未中标"),
    /** 预中标 */
    PREWIN("5", "预中标");

    private final String value;
    private final String name;

    PdsLettersTypeEnum(String value, String name) {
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

    /** The kind with the value, or null when no kind has it. */
    public static PdsLettersTypeEnum fromVal(String value) {
        for (PdsLettersTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
