/* Replacement of the shared sourcing library: the open status ("openstatus") of a sourcing project. */
package kd.scm.pds.common.enums;

/**
 * The open status of a project: "1" not opened; "2" and up are the stages after opening, with
 * negotiation "7", decision "9", archived "B" and terminated "C".
 */
public enum BidOpenStatusEnums {

    /** 未开标 */
    NOOPEN("1", "未开标"),
    /** 议价中 */
    NEGOTIATE("7", "议价中"),
    /** 已定标 */
    DECISION("9", "已定标"),
    /** 已归档 */
    ARCHIVED("B", "已归档"),
    /** 已终止 */
    TERMINATED("C", "已终止");

    private final String value;
    private final String name;

    BidOpenStatusEnums(String value, String name) {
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
