/*
 * A per-bill cache of quote rows that SrcRatioFacade and SrcTotalFacade share within one
 * calculation. loadQuoteRows reads a bill's rows once and returns the same list on later calls for
 * that bill id. The ratio calculation adds the rows it changes to changedRows, and the total
 * calculation stores its sums here. Loading a different bill id replaces the rows and starts a new
 * changedRows list, but does not reset the sums.
 */
package kd.scm.src.common.calc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 定标份额与汇总计算的全局上下文：份额计算读出的报价行在汇总计算中复用，
 * 计算出的汇总金额也留在上下文中。
 */
public class SrcGlobalCalcContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 采购清单行实体 */
    public static final String PURLIST_ENTITY = "src_purlistf7";

    /**
     * This is the bill whose rows are cached; it is compared only once quoteRows has been loaded.
     */
    private long billId;

    /** 单据的采购清单报价行（含供应商的行） */
    private List<DynamicObject> quoteRows;

    /** 份额计算改过的报价行 */
    private List<DynamicObject> changedRows = new ArrayList<>();

    private BigDecimal sumAmount = BigDecimal.ZERO;

    private BigDecimal sumTaxAmount = BigDecimal.ZERO;

    public List<DynamicObject> getChangedRows() {
        return changedRows;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public BigDecimal getSumTaxAmount() {
        return sumTaxAmount;
    }

    public void setSumTaxAmount(BigDecimal sumTaxAmount) {
        this.sumTaxAmount = sumTaxAmount;
    }

    /**
     * 单据的报价行：上下文已读出（同一单据）时直接返回，否则读出并留在上下文中。
     * 报价行为该单据所属寻源项目下有供应商的采购清单行。
     */
    public List<DynamicObject> loadQuoteRows(long billId) {
        // A cache hit needs rows already loaded for the same id. A first call with id 0 caches the
        // empty list from readQuoteRows.
        if (quoteRows != null && billId == this.billId) {
            return quoteRows;
        }
        this.billId = billId;
        this.quoteRows = readQuoteRows(billId);
        // A new list keeps rows changed for an earlier bill out of this bill's save.
        this.changedRows = new ArrayList<>();
        return quoteRows;
    }

    private static List<DynamicObject> readQuoteRows(long billId) {
        // An id of 0 returns an empty list without a query.
        if (billId == 0L) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("project", "=", billId);
        // Only rows that carry a supplier are read.
        filter.and("supplier", ">", 0L);
        DynamicObject[] rows = BusinessDataServiceHelper.load(PURLIST_ENTITY,
                "id,project,purlist,supplier,result,qty,orderratio,amount,taxamount", filter.toArray());
        // The rows are wrapped in a new ArrayList so the cached list can be changed.
        return new ArrayList<>(Arrays.asList(rows));
    }
}
