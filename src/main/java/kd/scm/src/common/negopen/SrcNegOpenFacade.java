/*
 * Builds the open-bid check for a negotiation bill. getNegOpenTipMessage gathers the quote
 * deadline and the number of distinct suppliers on the bill's purchase-list rows. For online
 * negotiation it also counts the distinct suppliers with quote bills in status C for the bill's
 * round. The result is a SrcNegOpenContext whose message accumulates these lines; opening is
 * refused only when the bill is null or an online round has no quoting supplier.
 */
package kd.scm.src.common.negopen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 议价开标门面：开标前汇总本轮议价的应报价供应商数、已报价供应商数和报价截止时间，
 * 线上议价没有供应商报价时不允许开标。
 */
public class SrcNegOpenFacade {

    private static final String QUOTE_BILL = "tnd_quotebill";

    private static final String PURLIST = "src_purlistf7";

    /**
     * 生成议价开标提示信息。
     *
     * @param billObj 议价单
     * @return 开标上下文，isSucced 为 false 时 message 为不允许开标的原因
     */
    public static SrcNegOpenContext getNegOpenTipMessage(DynamicObject billObj) {
        SrcNegOpenContext context = new SrcNegOpenContext();
        context.setBillObj(billObj);
        StringBuilder message = context.getMessage();
        if (billObj == null) {
            context.setSucced(false);
            message.append(ResManager.loadKDString("议价单不存在，不允许开标。", "SrcNegOpenFacade_0",
                    "scm-src-common", new Object[0]));
            return context;
        }
        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
        DynamicObject project = billObj.getDynamicObject("project");
        long projectId = project == null ? 0L : PdsCommonUtils.object2Long(project.getPkValue());
        // turns selects the round; a blank value makes getQuotedSuppliers count quotes from every
        // round.
        String turns = billObj.getString("turns");

        Date deadline = billObj.getDate("deadline");
        if (deadline != null) {
            message.append(String.format(ResManager.loadKDString("报价截止时间：%1$s", "SrcNegOpenFacade_1",
                    "scm-src-common", new Object[0]), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(deadline)));
            // The "not yet closed" note is added only while server time is before the deadline; a
            // past deadline shows the time alone.
            if (TimeServiceHelper.now().before(deadline)) {
                message.append(ResManager.loadKDString("（尚未截止）", "SrcNegOpenFacade_2", "scm-src-common",
                        new Object[0]));
            }
            message.append('\n');
        }
        message.append(String.format(ResManager.loadKDString("议价供应商数：%1$s", "SrcNegOpenFacade_3",
                "scm-src-common", new Object[0]), getInvitedSuppliers(billId).size())).append('\n');

        // Offline negotiation returns here with success still true and without the quoted-supplier
        // line.
        if (isOffline(billObj.getString("negotiatetype"))) {
            // 线下议价由采购方录入报价，不校验供应商报价
            return context;
        }
        Set<Long> quotedSuppliers = getQuotedSuppliers(projectId, turns);
        message.append(String.format(ResManager.loadKDString("已报价供应商数：%1$s", "SrcNegOpenFacade_4",
                "scm-src-common", new Object[0]), quotedSuppliers.size())).append('\n');
        if (quotedSuppliers.isEmpty()) {
            context.setSucced(false);
            // The refusal replaces the message rather than appending to it, so the deadline and
            // counts are dropped and only the reason remains.
            context.setMessage(new StringBuilder(ResManager.loadKDString("本轮议价没有供应商报价，不允许开标。",
                    "SrcNegOpenFacade_5", "scm-src-common", new Object[0])));
        }
        return context;
    }

    private static boolean isOffline(String negotiateType) {
        // Only the two offline types count as offline; any other or null type is checked as
        // online.
        return SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue().equals(negotiateType)
                || SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue().equals(negotiateType);
    }

    /**
     * 议价单上的候选供应商（议价单的采购清单行）。
     */
    private static Set<Long> getInvitedSuppliers(long billId) {
        Set<Long> suppliers = new HashSet<>();
        // A zero bill id gives an empty set without querying, so the count shows 0.
        if (billId == 0L) {
            return suppliers;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PURLIST, "supplier.id",
                new QFilter("parentid", "=", billId).toArray());
        for (DynamicObject row : rows) {
            long supplierId = row.getLong("supplier.id");
            // Rows without a supplier are skipped and the set removes duplicates, so suppliers 5,
            // 5, 7 and none count as 2.
            if (supplierId != 0L) {
                suppliers.add(supplierId);
            }
        }
        return suppliers;
    }

    /**
     * 本轮已提交报价的供应商。
     */
    private static Set<Long> getQuotedSuppliers(long projectId, String turns) {
        Set<Long> suppliers = new HashSet<>();
        if (projectId == 0L) {
            return suppliers;
        }
        QFilter filter = new QFilter("project", "=", projectId);
        // Only quote bills with billstatus C are counted.
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection rows = QueryServiceHelper.query(QUOTE_BILL, "supplier.id,turns", filter.toArray());
        for (DynamicObject row : rows) {
            // Rounds are compared as exact strings, so a quote in round "02" is skipped when the
            // bill's round is "2".
            if (turns != null && !turns.trim().isEmpty() && !turns.equals(row.getString("turns"))) {
                continue;
            }
            long supplierId = row.getLong("supplier.id");
            if (supplierId != 0L) {
                suppliers.add(supplierId);
            }
        }
        return suppliers;
    }

}
