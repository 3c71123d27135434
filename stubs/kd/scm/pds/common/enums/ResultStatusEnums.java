/* Replacement of the shared sourcing library: the award result ("result") of a supplier on a purchase-list row. */
package kd.scm.pds.common.enums;

/**
 * The award result of a row: won "1", lost "3".
 */
public enum ResultStatusEnums {

    /** 中标 */
    WIN("1", "中标"),
    /** 未中标 */
    LOSE("3", "未中标");

    private final String value;
    private final String name;

    ResultStatusEnums(String value, String name) {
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
