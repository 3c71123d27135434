/* Replacement of the shared sourcing library: the rounds ("vieturns") of an online bidding. */
package kd.scm.pds.common.enums;

/**
 * The round of a bidding: the first round is "1".
 */
public enum VieTurnsEnums {

    /** 第一轮竞价 */
    VIE01("1", "第一轮竞价");

    private final String value;
    private final String name;

    VieTurnsEnums(String value, String name) {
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
