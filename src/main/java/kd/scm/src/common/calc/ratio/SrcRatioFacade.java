/*
 * Sets the order ratios (share percentages) of winning quote rows through a shared instance.
 * calculate takes the rows cached in the context and keeps only those whose result is in the
 * configured ratio-result set. It groups them by purchase list and sets ratios for each group. The
 * rows it changes are added to the context's changedRows and saved unless isCheckOnly.
 * SrcTotalFacade reads orderratio from the same cached rows, so running this first on the same
 * context lets the totals use the new ratios.
 */
package kd.scm.src.common.calc.ratio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 定标份额计算：按采购清单分组的中标（结果带份额）报价行，唯一中标供应商的份额为100；
 * 多个中标供应商且份额未填时按中标数量占比分配，合计为100。
 */
public class SrcRatioFacade {

    private static final SrcRatioFacade INSTANCE = new SrcRatioFacade();

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    public static SrcRatioFacade getInstance() {
        return INSTANCE;
    }

    /**
     * 计算单据的中标份额。
     *
     * @param entityId 单据实体
     * @param billId 单据 id（与寻源项目同 id）
     * @param context 计算上下文，读出的报价行留给后续的汇总计算
     * @param isCheckOnly true 时只计算不保存
     */
    public void calculate(String entityId, long billId, SrcGlobalCalcContext context, boolean isCheckOnly) {
        List<DynamicObject> rows = context.loadQuoteRows(billId);
        Set<String> ratioResults = PdsParameterUtils.getOrderRatioResultValueSet();
        Map<Long, List<DynamicObject>> winRowsByPurlist = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // Rows whose result is not in the ratio-result set get no ratio.
            if (!ratioResults.contains(row.getString("result"))) {
                continue;
            }
            long purlistId = row.getLong("purlist.id");
            List<DynamicObject> group = winRowsByPurlist.get(purlistId);
            if (group == null) {
                group = new ArrayList<>();
                winRowsByPurlist.put(purlistId, group);
            }
            group.add(row);
        }
        // The context's own list is used, so changes stay visible after this call and are kept
        // across repeated calls for the same bill.
        List<DynamicObject> changed = context.getChangedRows();
        for (List<DynamicObject> group : winRowsByPurlist.values()) {
            // A single winner always gets 100, even over a ratio that was entered by hand.
            if (group.size() == 1) {
                setRatio(group.get(0), HUNDRED, changed);
                continue;
            }
            // If any row in the group already has a positive ratio, the whole group is left as
            // entered, even when those ratios do not add up to 100.
            if (hasRatio(group)) {
                continue;
            }
            splitByQty(group, changed);
        }
        // With isCheckOnly the rows still hold the new ratios in memory; only the save is skipped.
        if (!isCheckOnly && !changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private boolean hasRatio(List<DynamicObject> group) {
        for (DynamicObject row : group) {
            if (row.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按数量占比分配，尾差计入最后一行，例如数量 1、2 得份额 33.3333、66.6667。
     */
    private void splitByQty(List<DynamicObject> group, List<DynamicObject> changed) {
        BigDecimal sumQty = BigDecimal.ZERO;
        for (DynamicObject row : group) {
            sumQty = sumQty.add(row.getBigDecimal("qty"));
        }
        // rest holds what is left of 100, and the last row takes it, so the group always adds up
        // to exactly 100.
        BigDecimal rest = HUNDRED;
        for (int i = 0; i < group.size(); i++) {
            DynamicObject row = group.get(i);
            BigDecimal ratio;
            if (i == group.size() - 1) {
                ratio = rest;
            } else if (sumQty.compareTo(BigDecimal.ZERO) > 0) {
                // Trace: quantities 1 and 2 add up to 3. The first row gets 1 × 100 / 3 = 33.3333
                // and the last gets 100 − 33.3333 = 66.6667.
                ratio = row.getBigDecimal("qty").multiply(HUNDRED).divide(sumQty, 4, RoundingMode.HALF_UP);
            } else {
                // When every quantity is zero, the split is equal. For example, three rows get
                // 33.3333, 33.3333 and 33.3334.
                ratio = HUNDRED.divide(new BigDecimal(group.size()), 4, RoundingMode.HALF_UP);
            }
            rest = rest.subtract(ratio);
            setRatio(row, ratio, changed);
        }
    }

    private void setRatio(DynamicObject row, BigDecimal ratio, List<DynamicObject> changed) {
        // An unchanged ratio is not set again and does not mark the row as changed.
        if (row.getBigDecimal("orderratio").compareTo(ratio) == 0) {
            return;
        }
        row.set("orderratio", ratio);
        // The contains check keeps a row from being listed twice when it changes on more than one
        // call.
        if (!changed.contains(row)) {
            changed.add(row);
        }
    }
}
