/* Replacement of the shared SCM library: the status of a bill ("billstatus"), as the host's operations store it. */
package kd.scm.common.enums;

/**
 * The bill status: save stores "A", submit "B", audit "C"; a closed bill is "D".
 */
public enum BillStatusEnum {

    /** 暂存 */
    SAVE("A", "暂存"),
    /** 已提交 */
    SUBMIT("B", "已提交"),
    /** 已审核 */
    AUDIT("C", "已审核"),
    /** 已关闭 */
    CLOSED("D", "已关闭");

    private final String val;
    private final String name;

    BillStatusEnum(String val, String name) {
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
