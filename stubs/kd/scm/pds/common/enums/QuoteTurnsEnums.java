/* Replacement of the shared sourcing library: the quote turns ("turns") of quote and purchase-list rows. */
package kd.scm.pds.common.enums;

/**
 * The quote turn of a row: the first quote, before any negotiation, is turn "1".
 */
public enum QuoteTurnsEnums {

    /** 首轮报价（未议价） */
    NEGOTIATE00("1", "首轮报价");

    private final String value;
    private final String name;

    QuoteTurnsEnums(String value, String name) {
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
