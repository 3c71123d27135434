/* Replacement of the shared sourcing library: the status ("entrystatus") of a purchase-list row of a project. */
package kd.scm.pds.common.enums;

/**
 * The status of a purchase-list row, in the order a row goes through them (so that "later than
 * to-quote" is "> TOQUOTE"): to quote "A", quoted "B", opened "C", closed "D", decided "E",
 * signed "F"; a row dropped from the sourcing is invalid "G".
 */
public enum ProjectStatusEnums {

    /** 待报价 */
    TOQUOTE("A", "待报价"),
    /** 已报价 */
    QUOTED("B", "已报价"),
    /** 已开标 */
    OPENED("C", "已开标"),
    /** 已关闭 */
    CLOSED("D", "已关闭"),
    /** 已定标 */
    DECIDED("E", "已定标"),
    /** 已签约 */
    SIGNED("F", "已签约"),
    /** 已失效 */
    INVALID("G", "已失效");

    private final String value;
    private final String name;

    ProjectStatusEnums(String value, String name) {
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
