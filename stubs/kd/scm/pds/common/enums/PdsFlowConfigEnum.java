/* Replacement of the shared sourcing library: preset sourcing flows (numbers of the project's "sourceclass"). */
package kd.scm.pds.common.enums;

/**
 * Preset sourcing flows by their number: the quick purchase flow.
 */
public enum PdsFlowConfigEnum {

    /** 快速采购 */
    QUICK_PUR("C011404", "快速采购");

    private final String code;
    private final String name;

    PdsFlowConfigEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The number of the flow. */
    public String getCode() {
        return code;
    }

    /** The caption. */
    public String getName() {
        return name;
    }
}
