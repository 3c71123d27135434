/* Replacement of the shared sourcing library: the status ("bidstatus", "turnsbidstatus") of an online bidding and its rounds. */
package kd.scm.pds.common.enums;

/**
 * The status of a bidding or of one of its rounds: audited and waiting to start "B", bidding
 * "C", evaluating "D" (the round is over), confirmed "E".
 */
public enum SrcVieStatusEnums {

    /** 已审核（竞价准备中） */
    BEENEXAMINED("B", "已审核"),
    /** 竞价中 */
    BIDDING("C", "竞价中"),
    /** 评标中 */
    EVALUATING("D", "评标中"),
    /** 已确认 */
    CONFIRMED("E", "已确认");

    private final String value;
    private final String name;

    SrcVieStatusEnums(String value, String name) {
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
