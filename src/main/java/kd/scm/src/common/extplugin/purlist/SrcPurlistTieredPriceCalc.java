/*
 * Writes a tiered price into a purchase-list row. findTier picks the first sub-entry tier whose
 * quantity range contains the row's qty, and process falls back to the context's source row when
 * none does. The view's tax type decides whether tieredprice goes to price or tieredtaxprice goes
 * to taxprice.
 */
package kd.scm.src.common.extplugin.purlist;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 阶梯报价带出采购清单行单价：取行数量所在的阶梯（起始数量 ≤ 数量 ≤ 截止数量，截止数量为0不封顶），
 * 没有适用阶梯时取当前编辑的阶梯；价外税（计税类型2）带出单价，否则带出含税单价，由清单的计算带出其余金额。
 * 上下文：targetRow 为采购清单行，sourceRow 为当前阶梯行。
 */
public class SrcPurlistTieredPriceCalc implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "entryentity";

    public static final String TIER_ENTRY = "subentryentity";

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        DynamicObject targetRow = context.getTargetRow();
        if (view == null || targetRow == null) {
            return;
        }
        DynamicObject tier = findTier(targetRow);
        if (tier == null) {
            tier = context.getSourceRow();
        }
        if (tier == null) {
            return;
        }
        boolean isPriceBased = "2".equals(PdsCommonUtils.getTaxTypeByCompView(view));
        String targetField = isPriceBased ? "price" : "taxprice";
        BigDecimal price = tier.getBigDecimal(isPriceBased ? "tieredprice" : "tieredtaxprice");
        // A zero or negative tier price leaves the row unchanged.
        if (price.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        IDataModel model = view.getModel();
        // A row found in the model's entry is set through the model and its grid row refreshed; a
        // row not in the entry is changed on the object only.
        int rowIndex = model.getEntryEntity(ENTRY).indexOf(targetRow);
        if (rowIndex >= 0) {
            model.setValue(targetField, price, rowIndex);
            view.updateView(ENTRY, rowIndex);
        } else {
            targetRow.set(targetField, price);
        }
    }

    /**
     * 行数量所在的阶梯，没有时为 null。
     */
    private DynamicObject findTier(DynamicObject targetRow) {
        BigDecimal qty = targetRow.getBigDecimal("qty");
        DynamicObjectCollection tiers = targetRow.getDynamicObjectCollection(TIER_ENTRY);
        for (DynamicObject tier : tiers) {
            BigDecimal from = tier.getBigDecimal("tieredqtyfrom");
            BigDecimal to = tier.getBigDecimal("tieredqtyto");
            // A to-quantity of zero or less means no upper limit. For example, qty 150 with tiers
            // 1–100 and 101–0 matches the second tier, with tiers tested in entry order.
            if (qty.compareTo(from) >= 0 && (to.compareTo(BigDecimal.ZERO) <= 0 || qty.compareTo(to) <= 0)) {
                return tier;
            }
        }
        return null;
    }
}
