/*
 * Replacement of the shared sourcing library: rounds and bid fields of a bidding (competition).
 * The rounds of a project are the rows of its compete bill's entry "entryentityturns" (turns: the
 * negotiation turn, vieturns: the bidding round, turnsbidstatus, seq); its negotiation turns are
 * the "turns" of its negotiation bills (src_negotiatebill). The bid pattern ("viepattern") is "1"
 * unit price, "2" ratio, "3" difference; tax type "1" means prices with tax; vie type "A" means a
 * descending bidding (the lowest bid is the best).
 */
package kd.scm.pds.common.vie;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsVieHelper {

    /** The negotiation turn of a project that had no negotiation. */
    public static final String NO_NEG_TURNS = "0";

    /** The bidding round of a project that has no round yet. */
    public static final String FIRST_VIE_TURNS = "1";

    /**
     * The last round row of the compete bill (highest seq, the later row on a tie), only among the
     * rows of the negotiation turn when one is given; null when there is none.
     */
    public static DynamicObject getLastVieTurnsObj(DynamicObject competeBillObj, String turns) {
        if (competeBillObj == null) {
            return null;
        }
        DynamicObject last = null;
        DynamicObjectCollection rows = competeBillObj.getDynamicObjectCollection("entryentityturns");
        for (DynamicObject row : rows) {
            if (turns != null && !turns.equals(row.getString("turns"))) {
                continue;
            }
            if (last == null || row.getInt("seq") >= last.getInt("seq")) {
                last = row;
            }
        }
        return last;
    }

    /** The bidding round of the project's last round (see getLastVieTurnsObj), "1" when it has none. */
    public static String getLastVieTurns(long projectId, String turns) {
        DynamicObject competeBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
        DynamicObject turnsObj = getLastVieTurnsObj(competeBillObj, turns);
        if (turnsObj == null || turnsObj.getString("vieturns").isEmpty()) {
            return FIRST_VIE_TURNS;
        }
        return turnsObj.getString("vieturns");
    }

    /** The project's negotiation bill with the highest turn (id and turns), or null when it had none. */
    public static DynamicObject getLastNegTurnsObj(long projectId) {
        DynamicObject last = null;
        for (DynamicObject row : QueryServiceHelper.query("src_negotiatebill", "id,turns",
                new QFilter("project", "=", projectId).toArray(), "id")) {
            if (row.getString("turns").trim().isEmpty()) {
                continue;
            }
            if (last == null || compareTurns(row.getString("turns"), last.getString("turns")) >= 0) {
                last = row;
            }
        }
        return last;
    }

    /** The turn of a negotiation bill from getLastNegTurnsObj, "0" when there is none. */
    public static String getLastNegTurns(DynamicObject negTurnsObj) {
        if (negTurnsObj == null || negTurnsObj.getString("turns").trim().isEmpty()) {
            return NO_NEG_TURNS;
        }
        return negTurnsObj.getString("turns").trim();
    }

    /** The field of a quote row that holds the bid of the pattern: vieratio, viediffer, taxprice or price. */
    public static String getVieValueField(String viePattern, String taxType) {
        if ("2".equals(viePattern)) {
            return "vieratio";
        }
        if ("3".equals(viePattern)) {
            return "viediffer";
        }
        return "1".equals(taxType) ? "taxprice" : "price";
    }

    /**
     * As getVieValueField(viePattern, taxType); for unit-price bidding the decision type, when set,
     * decides between the price with tax ("1") and without ("2").
     */
    public static String getVieValueField(String viePattern, String taxType, String decisionType) {
        String field = getVieValueField(viePattern, taxType);
        if (("taxprice".equals(field) || "price".equals(field)) && ("1".equals(decisionType) || "2".equals(decisionType))) {
            return "1".equals(decisionType) ? "taxprice" : "price";
        }
        return field;
    }

    /**
     * The bound of the next round's range that the best bid sets: in a descending bidding ("A") the
     * best (lowest) bid is the upper bound "vieto", else the best (highest) is the lower bound "viefrom".
     */
    public static String getVieRegionField(String viePattern, String vieType) {
        return "A".equals(vieType) ? "vieto" : "viefrom";
    }

    /** The captions of the range fields for the pattern: {"viefrom": lower bound, "vieto": upper bound}. */
    public static Map<String, String> getViePatternTitle(String viePattern, String taxType) {
        String name;
        if ("2".equals(viePattern)) {
            name = ResManager.loadKDString("比例(%)", "PdsVieHelper_0", "scm-pds-common");
        } else if ("3".equals(viePattern)) {
            name = ResManager.loadKDString("差额", "PdsVieHelper_1", "scm-pds-common");
        } else if ("1".equals(taxType)) {
            name = ResManager.loadKDString("含税单价", "PdsVieHelper_2", "scm-pds-common");
        } else {
            name = ResManager.loadKDString("单价", "PdsVieHelper_3", "scm-pds-common");
        }
        Map<String, String> titles = new HashMap<>(2);
        titles.put("viefrom", name + ResManager.loadKDString("下限", "PdsVieHelper_4", "scm-pds-common"));
        titles.put("vieto", name + ResManager.loadKDString("上限", "PdsVieHelper_5", "scm-pds-common"));
        return titles;
    }

    /** Compares turns as numbers when both are numbers, else as texts. */
    private static int compareTurns(String left, String right) {
        try {
            return new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
        } catch (NumberFormatException e) {
            return left.trim().compareTo(right.trim());
        }
    }
}
