/* Replacement of the shared sourcing library: the processing status ("bizstatus") of a notice or review bill. */
package kd.scm.pds.common.enums;

/**
 * The processing status of a bill: being processed "B", processed "C".
 */
public enum ProcessStatusEnums {

    /** 处理中 */
    PROCESSING("B", "处理中"),
    /** 已处理 */
    PROCESSED("C", "已处理");

    private final String value;
    private final String name;

    ProcessStatusEnums(String value, String name) {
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
