/*
 * Totals the winning quote rows through a shared instance. Each row's amount and taxamount is
 * scaled by its orderratio / 100, and the sums are stored in the context. Unless isCheckOnly or
 * the bill id is 0, the sums are also written to the bill's sumamount and sumtaxamount. The rows
 * come from the same context cache that SrcRatioFacade updates.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 定标汇总计算：中标报价行按份额折算的未税、含税金额合计，写入单据的 sumamount、sumtaxamount。
 */
public class SrcTotalFacade {

    private static final SrcTotalFacade INSTANCE = new SrcTotalFacade();

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    public static SrcTotalFacade getInstance() {
        return INSTANCE;
    }

    /**
     * 计算单据的中标金额汇总。
     *
     * @param entityId 单据实体
     * @param billId 单据 id（与寻源项目同 id）
     * @param context 计算上下文，复用份额计算读出的报价行并留下汇总结果
     * @param isCheckOnly true 时只计算不保存
     */
    public void calculate(String entityId, long billId, SrcGlobalCalcContext context, boolean isCheckOnly) {
        List<DynamicObject> rows = context.loadQuoteRows(billId);
        Set<String> ratioResults = PdsParameterUtils.getOrderRatioResultValueSet();
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (!ratioResults.contains(row.getString("result"))) {
                continue;
            }
            BigDecimal ratio = row.getBigDecimal("orderratio");
            // A zero or negative ratio counts as 100, so a winning row without a ratio counts in
            // full.
            if (ratio.compareTo(BigDecimal.ZERO) <= 0) {
                ratio = HUNDRED;
            }
            // Each row is rounded to 2 decimals before it is added, so the totals are sums of
            // rounded shares.
            sumAmount = sumAmount.add(share(row.getBigDecimal("amount"), ratio));
            sumTaxAmount = sumTaxAmount.add(share(row.getBigDecimal("taxamount"), ratio));
        }
        context.setSumAmount(sumAmount);
        context.setSumTaxAmount(sumTaxAmount);
        // The sums are already in the context, so a check-only caller can still read them.
        if (isCheckOnly || billId == 0L) {
            return;
        }
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, entityId);
        if (billObj == null) {
            return;
        }
        billObj.set("sumamount", sumAmount);
        billObj.set("sumtaxamount", sumTaxAmount);
        SaveServiceHelper.save(new DynamicObject[] {billObj});
    }

    private BigDecimal share(BigDecimal amount, BigDecimal ratio) {
        // Example: amount 1000.00 at ratio 33.3333 gives 333.333, which rounds to 333.33.
        return amount.multiply(ratio).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }
}
