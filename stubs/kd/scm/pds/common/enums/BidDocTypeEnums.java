/* Replacement of the shared sourcing library: the kinds of bid documents ("packfiletype"). */
package kd.scm.pds.common.enums;

/**
 * The kind of a bid document row: enrolment form "3", aptitude reply "5", quote bill "8", other
 * documents (clarifications, purchaser files) "9", and the business bid "2".
 */
public enum BidDocTypeEnums {

    /** 商务标 */
    BIZ_DOC("2", "商务标"),
    /** 报名文件 */
    ENROLL_DOC("3", "报名文件"),
    /** 资质审查文件 */
    APT_DOC("5", "资质审查文件"),
    /** 报价文件 */
    QUOTE_DOC("8", "报价文件"),
    /** 其他文件 */
    OTHER("9", "其他文件");

    private final String value;
    private final String name;

    BidDocTypeEnums(String value, String name) {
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
