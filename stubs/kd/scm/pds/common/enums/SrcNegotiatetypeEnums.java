/* Replacement of the shared sourcing library: the negotiation types ("negotiatetype") of a negotiation bill. */
package kd.scm.pds.common.enums;

/**
 * How a negotiation is held: online "1", offline by purchase list "2", offline by package "3",
 * online bidding "4".
 */
public enum SrcNegotiatetypeEnums {

    /** 在线议价 */
    ONLINE("1", "在线议价"),
    /** 线下议价（按标的） */
    OFFLINE_PURLIST("2", "线下议价（按标的）"),
    /** 线下议价（按标段） */
    OFFLINE_PACKAGE("3", "线下议价（按标段）"),
    /** 在线竞价 */
    ONLINE_VIE("4", "在线竞价");

    private final String value;
    private final String name;

    SrcNegotiatetypeEnums(String value, String name) {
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
