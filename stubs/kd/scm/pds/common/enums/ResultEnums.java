/* Replacement of the shared sourcing library: the outcome codes of a Result. */
package kd.scm.pds.common.enums;

/**
 * Whether a Result (kd.scm.pds.common.entity.Result) succeeded.
 */
public enum ResultEnums {

    /** 成功 */
    SUCCESS("success", "成功"),
    /** 失败 */
    FAIL("fail", "失败");

    private final String code;
    private final String name;

    ResultEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The code a Result carries. */
    public String getCode() {
        return code;
    }

    /** The caption. */
    public String getName() {
        return name;
    }
}
