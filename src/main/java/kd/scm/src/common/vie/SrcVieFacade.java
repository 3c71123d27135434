/*
 * Static helpers that put a project's compete bill, its current turn, the matching supplier quote
 * bills and their cost detail rows into the bidding status. They add each changed object to a list
 * the caller supplies and save nothing themselves. setCostDetailStatus reads parent ids and
 * vieturns from the quote bill list that setQuoteBillStatus fills, so it has to run after that
 * call. SrcVieFactory's countdown and SrcVieRestoftimeOutOpenVieHall both use getEndDate to decide
 * whether the current turn has run out.
 */
package kd.scm.src.common.vie;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;

/**
 * 竞价门面：竞价启动时设置竞价单（src_competebill，与寻源项目同 id）及其本轮次、供应商报价单和报价明细的
 * 竞价状态，以及竞价日志中的项目描述。
 */
public class SrcVieFacade {

    public static final String COMPETE_BILL = "src_competebill";

    public static final String QUOTE_BILL = "tnd_quotebill";

    /** 报价单的报价明细（采购清单行，parentid 为报价单） */
    public static final String COST_DETAIL = "src_purlistf7";

    /**
     * 日志中的项目描述：“名称（编号）”，有附加信息时接在其后。
     *
     * @param billObj 竞价单或带寻源项目的单据
     * @param prefix 项目字段的前缀，如 "project."；为空时取单据本身的字段
     * @param message 附加信息，可为空
     */
    public static String getVieProjectMessage(DynamicObject billObj, String prefix, String message) {
        String fieldPrefix = prefix == null ? "" : prefix;
        StringBuilder text = new StringBuilder();
        if (billObj != null) {
            // With prefix "project.", bidname A and billno P01, the text is A（P01）. Adding message
            // m gives A（P01）：m. A null bill yields only the message part, such as ：m.
            text.append(billObj.getString(fieldPrefix + "bidname")).append('（')
                    .append(billObj.getString(fieldPrefix + "billno")).append('）');
        }
        if (message != null && !message.isEmpty()) {
            text.append('：').append(message);
        }
        return text.toString();
    }

    /**
     * 竞价单及其本轮次置为竞价中：开始时间取启动单据的 opendate（没有时为当前时间），
     * 结束时间为开始时间加竞价时长（分钟）。竞价单加入 competeBillObjs 待保存。
     *
     * @param billObj 启动竞价的单据（竞价启动单或竞价单）
     * @param competebillObj 项目的竞价单
     * @param turnsObj 竞价单的本轮次，可为空
     * @param competeBillObjs 待保存的竞价单
     */
    public static void setCompeteBillStatus(DynamicObject billObj, DynamicObject competebillObj, DynamicObject turnsObj,
            List<DynamicObject> competeBillObjs) {
        if (competebillObj == null) {
            return;
        }
        Date openDate = billObj == null ? null : billObj.getDate("opendate");
        if (openDate == null) {
            openDate = TimeServiceHelper.now();
        }
        String bidding = SrcVieStatusEnums.BIDDING.getValue();
        competebillObj.set("bidstatus", bidding);
        competebillObj.set("opendate", openDate);
        // The bill's end time is the open time plus bidtime minutes, so an open time of 10:00 with
        // bidtime 30 gives 10:30.
        competebillObj.set("enddate", addMinutes(openDate, competebillObj.getInt("bidtime")));
        if (turnsObj != null) {
            // A turn uses its own turnsbidtime only when that is above zero. With turnsbidtime 0
            // and bidtime 30, the turn also ends 30 minutes after opening.
            int bidTime = turnsObj.getInt("turnsbidtime") > 0 ? turnsObj.getInt("turnsbidtime")
                    : competebillObj.getInt("bidtime");
            turnsObj.set("turnsbidstatus", bidding);
            turnsObj.set("turnsopendate", openDate);
            turnsObj.set("turnsenddate", addMinutes(openDate, bidTime));
        }
        // If the list already holds this same bill, it is not added again, so repeated calls with
        // one list queue it once.
        if (!competeBillObjs.contains(competebillObj)) {
            competeBillObjs.add(competebillObj);
        }
    }

    /**
     * 项目本轮（议价轮次 turns、竞价轮次 vieturns）的供应商报价单置为竞价中，加入 quoteBillObjs 待保存。
     * 报价单未记竞价轮次时只按议价轮次匹配。
     */
    public static void setQuoteBillStatus(long projectId, String turns, String vieturns,
            List<DynamicObject> quoteBillObjs) {
        // A project id of 0 means no project: nothing is loaded and the list is left unchanged.
        if (projectId == 0L) {
            return;
        }
        String bidding = SrcVieStatusEnums.BIDDING.getValue();
        for (DynamicObject quoteBill : BusinessDataServiceHelper.load(QUOTE_BILL, "id,project,turns,vieturns,bidstatus",
                new QFilter("project", "=", projectId).toArray())) {
            // A quote bill is skipped only when both its stored turn and the requested turn are
            // set and they differ. For example, with turns "2" and vieturns null, every quote bill
            // whose turns is "2" or blank is taken.
            if (!matches(quoteBill.getString("turns"), turns) || !matches(quoteBill.getString("vieturns"), vieturns)) {
                continue;
            }
            quoteBill.set("bidstatus", bidding);
            quoteBillObjs.add(quoteBill);
        }
    }

    /**
     * Returns true when the stored value is null or blank, when the expected value is null, or
     * when the two are equal. An expected "" against a stored "1" gives false.
     */
    private static boolean matches(String actual, String expected) {
        return actual == null || actual.trim().isEmpty() || expected == null || actual.equals(expected);
    }

    /**
     * 报价单的报价明细置为竞价中（竞价轮次同报价单），加入 costDetailObjs 待保存。
     */
    public static void setCostDetailStatus(List<DynamicObject> quoteBillObjs, List<DynamicObject> costDetailObjs) {
        // An empty or null list returns before any load, so no "in" filter is built with no ids.
        if (quoteBillObjs == null || quoteBillObjs.isEmpty()) {
            return;
        }
        Set<Object> quoteIds = new HashSet<>();
        for (DynamicObject quoteBill : quoteBillObjs) {
            quoteIds.add(quoteBill.getPkValue());
        }
        String bidding = SrcVieStatusEnums.BIDDING.getValue();
        for (DynamicObject detail : BusinessDataServiceHelper.load(COST_DETAIL, "id,parentid,bidstatus,vieturns",
                new QFilter("parentid", "in", quoteIds).toArray())) {
            // Each detail row looks up its parent by a linear scan of the collected quote bills.
            DynamicObject quoteBill = findQuoteBill(quoteBillObjs, detail.getLong("parentid"));
            detail.set("bidstatus", bidding);
            // The detail keeps its existing vieturns when its quote bill has none recorded.
            if (quoteBill != null && !quoteBill.getString("vieturns").isEmpty()) {
                detail.set("vieturns", quoteBill.getString("vieturns"));
            }
            costDetailObjs.add(detail);
        }
    }

    private static DynamicObject findQuoteBill(List<DynamicObject> quoteBillObjs, long quoteBillId) {
        for (DynamicObject quoteBill : quoteBillObjs) {
            // Both ids are compared as strings, so a long parentid of 1001 matches a pk value
            // whose string form is "1001", whatever its boxed type.
            if (String.valueOf(quoteBillId).equals(String.valueOf(quoteBill.getPkValue()))) {
                return quoteBill;
            }
        }
        return null;
    }

    /**
     * Uses Calendar, so the minutes roll over hours and days; a negative count moves the time
     * back.
     */
    static Date addMinutes(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * 竞价单本轮的结束时间：已记结束时间时取之，否则为开始时间加竞价时长与延时（分钟）；没有开始时间时为 null。
     */
    static Date getEndDate(DynamicObject competeBill) {
        Date endDate = competeBill.getDate("enddate");
        if (endDate != null) {
            // A stored end time is extended by addtime, so an end of 10:30 with addtime 5 gives
            // 10:35.
            return addMinutes(endDate, competeBill.getInt("addtime"));
        }
        Date openDate = competeBill.getDate("opendate");
        if (openDate == null) {
            return null;
        }
        // Without a stored end time, the open time is extended by bidtime plus addtime, so 10:00 +
        // 30 + 5 gives 10:35.
        return addMinutes(openDate, competeBill.getInt("bidtime") + competeBill.getInt("addtime"));
    }
}
