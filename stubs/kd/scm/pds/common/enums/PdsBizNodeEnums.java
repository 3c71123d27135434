/* Replacement of the shared sourcing library: the preset business nodes (pds_biznode) by number. */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The preset business nodes of the sourcing flow. The value is the number of the node's pds_biznode
 * record; its id is read from the stored record.
 */
public enum PdsBizNodeEnums {

    /** 寻源申请 */
    SRCAPPLY("SRCAPPLY", "寻源申请"),
    /** 寻源需求 */
    DEMAND("DEMAND", "寻源需求"),
    /** 立项 */
    PREPROJECT("PREPROJECT", "立项"),
    /** 资格审查 */
    APTITUDEAUDIT("APTITUDEAUDIT", "资格审查"),
    /** 资格后审 */
    APTITUDEAUDIT2("APTITUDEAUDIT2", "资格后审"),
    /** 通知供应商 */
    NOTIFY("NOTIFY", "通知供应商"),
    /** 评标任务 */
    SCORERTASK("SCORERTASK", "评标任务"),
    /** 竞价 */
    COMPETE("COMPETE", "竞价"),
    /** 标书变更 */
    BIDCHANGE("BIDCHANGE", "标书变更"),
    /** 批量定标 */
    BATCHDECISION("BATCHDECISION", "批量定标"),
    /** 中标通知 */
    WINNOTIFY("WINNOTIFY", "中标通知");

    private final String value;
    private final String name;

    PdsBizNodeEnums(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The number of the node. */
    public String getValue() {
        return value;
    }

    /** The caption. */
    public String getName() {
        return name;
    }

    /** The id of the stored pds_biznode with this number, or 0 when there is none. */
    public long getId() {
        return PdsCommonUtils.getBasedataIdByNumber("pds_biznode", value);
    }
}
