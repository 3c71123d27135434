/* Replacement of the shared sourcing library: the preset win rules (numbers of the win-rule base data). */
package kd.scm.pds.common.enums;

/**
 * Preset win rules by their number: the lowest package amount wins, the lowest package average
 * wins.
 */
public enum WinRuleEnums {

    /** 标段总价最低 */
    PACKAGE_AMOUNT_LOW("SYS005", "标段总价最低"),
    /** 标段均价最低 */
    PACKAGE_AVERAGE_LOW("SYS006", "标段均价最低");

    private final String value;
    private final String name;

    WinRuleEnums(String value, String name) {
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
}
