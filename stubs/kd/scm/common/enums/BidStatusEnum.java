/* Replacement of the shared SCM library: the bid status ("bidstatus") of a compete bill. */
package kd.scm.common.enums;

/**
 * The status of an online bidding: an audited bidding waits to start in status "B" (the same
 * value as the vie status BEENEXAMINED of the sourcing library).
 */
public enum BidStatusEnum {

    /** 已审核（竞价准备中） */
    BEENEXAMINED("B", "已审核");

    private final String val;
    private final String name;

    BidStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    /** The stored value. */
    public String getVal() {
        return val;
    }

    /** The caption. */
    public String getName() {
        return name;
    }
}
