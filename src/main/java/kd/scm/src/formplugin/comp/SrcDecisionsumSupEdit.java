/*
 * Drives the supplier entry grid of a decision summary opened inside a parent form, and keeps row
 * amounts, percentage shares and signing sub-rows consistent. The parent form's entity decides
 * which fields are hidden and which sumtype options are offered. Changing sumtype or ispackage
 * wipes every row's amounts, ratios and signing figures, and also the parent totals under
 * src_decision. Editing amount or taxamount under sumtype "2" validates the value, recomputes
 * every row's share through calAmount and fills signing sub-rows. Submit is blocked on missing
 * attachments, and a successful save or submit under src_directpur reruns the parent's ratio and
 * total calculations.
 */
package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;
import kd.scm.src.common.enums.SrcDecisionEnum;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcDecisionUtil;

/**
 * 定标小结供应商分录
 */
public class SrcDecisionsumSupEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * 事件订阅
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on entryentity routes grid hyperlink clicks to hyperLinkClick
        // below.
        super.registerListener(e);
        EntryGrid entry = this.getControl("entryentity");
        entry.addHyperClickListener(this);
    }

    /**
     * 在数据绑定之前的操作
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Stores the parent view in SrcAppCache under this view's entity id and page id. Without a
        // parent view, nothing is stored and no fields are hidden.
        SrcAppCache.put(this.getView().getEntityId(), this.getView().getPageId(), parentView);
        String entityId = parentView.getEntityId();
        // Under src_compare or src_contract parents, the summary type, budget, currency and
        // contract type fields are hidden.
        if ("src_compare".equals(entityId) || "src_contract".equals(entityId)) {
            this.getView().setVisible(Boolean.FALSE, "sumtype", "budgetamount", "currency", "contracttype");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sumType = this.getModel().getDataEntity().getString("sumtype");
        // 汇总方式默认为按标的份额(数量)计算
        if (StringUtils.isBlank(sumType)) {
            this.getModel().setValue("sumtype", "1");
        }

        ComboEdit comboEdit = this.getControl("sumtype");
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            if ("src_directpur".equals(entityId)) {
                // 直接采购只保留按标的份额(数量)计算
                List<ComboItem> data = new ArrayList<>();
                data.add(new ComboItem(
                        new LocaleString(ResManager.loadKDString("按标的份额(数量)计算。", "SrcDecisionsumSupEdit_0", "scm-src-formplugin", new Object[0])), "1"));
                // The combo is replaced by a single option, so no other sumtype can be chosen
                // here. The stored value was already defaulted to "1" above.
                comboEdit.setComboItems(data);
            }
        }
    }

    /**
     * 属性值变更事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change set entry is read. In the amount branches its new value is cast to
        // BigDecimal.
        Object newValue = e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection entryObjs = this.getModel().getEntryEntity("entryentity");
        // With no entry rows there is nothing to clear or recompute, and the row lookup below
        // would fail.
        if (entryObjs.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();
        // The focused row is taken as the row whose amount or taxamount changed.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dynamicObject = entryObjs.get(index);
        String sumType = this.getModel().getDataEntity().getString("sumtype");
        switch (key) {
            case "sumtype":
            case "ispackage":
                // 清空中标份额(数量)、中标含税金额、中标未税金额、中标份额(金额)、份额(金额)差异、含税金额差异、数量份额、金额份额
                this.getModel().beginInit();
                int i = 0;
                for (DynamicObject entryObj : entryObjs) {
                    model.setValue("amount", null, i);
                    model.setValue("taxamount", null, i);
                    model.setValue("orderratio", null, i);
                    model.setValue("orderratio1", null, i);
                    model.setValue("amountdiff", null, i);
                    model.setValue("taxamountdiff", null, i);
                    model.setValue("amountrate", null, i);
                    model.setValue("taxamountrate", null, i);

                    String contractType = entryObj.getString("contracttype");
                    DynamicObjectCollection entityObjs = entryObj.getDynamicObjectCollection("subentryentity");
                    for (int j = 0; j < entityObjs.size(); j++) {
                        // The parent row is focused before writing sub-entry fields, because the
                        // sub-entry row index j is taken relative to the focused parent row. Focus
                        // is left on the last parent row processed.
                        model.setEntryCurrentRowIndex("entryentity", i);
                        // Rows of the TWO_SIDES contract type get signrate 100, and all other rows
                        // have signrate cleared.
                        if (Objects.equals(contractType, SrcDecisionEnum.TWO_SIDES.getCode())) {
                            // 该合同类型的签约比例默认为100
                            model.setValue("signrate", 100, j);
                        } else {
                            model.setValue("signrate", null, j);
                        }
                        // 清空签约金额(数量)、签约金额(金额)
                        model.setValue("signamount", null, j);
                        model.setValue("signtaxamount", null, j);
                    }
                    i++;
                }

                this.getModel().endInit();
                this.getView().updateView("entryentity");

                // 汇总页面实时更新总合同含税金额、总合同未税金额
                IFormView parentView = this.getView().getParentView();
                // The parent totals are cleared only when the parent is src_decision.
                // sendFormAction pushes that change to the parent's client view.
                if (Objects.nonNull(parentView) && Objects.equals("src_decision", parentView.getEntityId())) {
                    parentView.getModel().setValue("sumtaxamount", null);
                    parentView.getModel().setValue("sumamount", null);
                    this.getView().sendFormAction(parentView);
                }
                break;
            case "amount":
                if (Objects.equals(sumType, "2")) {
                    // Rejects an amount larger than the row's taxamount when both are positive.
                    // Example: taxamount 100 and amount 120 shows the message, resets amount to
                    // null and returns before any ratio is recomputed.
                    if (dynamicObject.getBigDecimal("taxamount").compareTo((BigDecimal) newValue) < 0
                            && dynamicObject.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0
                            && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) > 0) {
                        this.getView().showMessage(ResManager.loadKDString("中标未税金额应小于等于中标含税金额。", "SrcDecisionsumSupEdit_1",
                                "scm-src-formplugin", new Object[0]));
                        model.setValue("amount", null, index);
                        return;
                    }
                    // Recomputes orderratio for all rows from the amount column, not just for the
                    // edited row.
                    calAmount("amount", "orderratio");
                    // 设置签约金额
                    SrcDecisionUtil.setSubEntryEntityAmount(model, index, dynamicObject, (BigDecimal) newValue,
                            "signamount");
                }
                break;
            case "taxamount":
                if (Objects.equals(sumType, "2")) {
                    // Mirror of the amount check: a taxamount below the row's existing amount is
                    // rejected, reset to null and returned from.
                    if (dynamicObject.getBigDecimal("amount").compareTo((BigDecimal) newValue) > 0
                            && dynamicObject.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0
                            && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) > 0) {
                        this.getView().showMessage(ResManager.loadKDString("中标未税金额应小于等于中标含税金额。", "SrcDecisionsumSupEdit_1",
                                "scm-src-formplugin", new Object[0]));
                        model.setValue("taxamount", null, index);
                        return;
                    }
                    // Recomputes orderratio1 for all rows from the taxamount column and then fills
                    // the signing tax amounts.
                    calAmount("taxamount", "orderratio1");
                    SrcDecisionUtil.setSubEntryEntityAmount(model, index, dynamicObject, (BigDecimal) newValue,
                            "signtaxamount");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 计算份额(金额)
     *
     * @param amountPro
     * @param ratioPro
     */
    private void calAmount(String amountPro, String ratioPro) {
        // Sums the given column over every row and writes each row's percentage of that total into
        // the ratio field. Map keys are row positions, so they match grid row indexes. Example:
        // amounts 30 and 70 give a total of 100 and ratios 30.000000 and 70.000000.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryObjs = model.getEntryEntity("entryentity");
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        Map<Integer, BigDecimal> taxAmountMap = new HashMap<>(4);
        int j = 0;
        for (DynamicObject dynamicObject : entryObjs) {
            BigDecimal taxAmount = dynamicObject.getBigDecimal(amountPro);
            sumTaxAmount = sumTaxAmount.add(taxAmount);
            taxAmountMap.put(j, taxAmount);
            j++;
        }
        // A zero or negative total returns without writing anything. This avoids dividing by zero,
        // and the old ratios are left unchanged.
        if (sumTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        for (Map.Entry<Integer, BigDecimal> amountEntry : taxAmountMap.entrySet()) {
            // The quotient is rounded to 6 decimals before it is scaled by 100, so the percentage
            // keeps 4 meaningful decimals. Example: 1 of 3 gives 0.333333, then 33.333300.
            BigDecimal ratio = amountEntry.getValue().divide(sumTaxAmount, 6, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
            model.setValue(ratioPro, ratio, amountEntry.getKey());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "submit":
                // getDataEntity(true) is used so that the sub-entry rows and their attachment
                // collections are present for the check.
                DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                final Set<String> supplierSet = new HashSet<>();
                for (DynamicObject entryInfo : entryCols) {
                    final String contracttype = entryInfo.getString("contracttype");
                    // Rows with contract type "1" are not checked. Rows without a supplier are
                    // skipped as well.
                    if (!StringUtils.equals("1", contracttype)) {
                        final DynamicObject supplier = entryInfo.getDynamicObject("supplier");
                        if (supplier == null)
                            continue;
                        long supplierid = SrmCommonUtil.getPkValue(supplier);
                        final DynamicObjectCollection subEnCols = entryInfo.getDynamicObjectCollection("subentryentity");
                        boolean iserr = false;
                        for (DynamicObject subEnInfo : subEnCols) {
                            final DynamicObject signsupplier = subEnInfo.getDynamicObject("signsupplier");
                            long signSupplierId = SrmCommonUtil.getPkValue(signsupplier);
                            // A signing party counts as another party when it is set (id not 0)
                            // and differs from the row's supplier. Each such sub-row needs at
                            // least one attachment.
                            if(signSupplierId != 0 && signSupplierId != supplierid) {
                                final DynamicObjectCollection attachCols = subEnInfo.getDynamicObjectCollection("signsupplierattach");
                                // 其他签约方必须上传附件
                                if(attachCols == null || attachCols.size() == 0) {
                                    iserr = true;
                                }
                            }
                        }
                        if(iserr) {
                            // Names go into a set, so a supplier that fails on several rows is
                            // listed once.
                            supplierSet.add(supplier.getString("name"));
                        }
                    }
                }
                if(supplierSet != null && !supplierSet.isEmpty()) {
                    // Cancels the submit and names every failing supplier, joined with "、", in one
                    // message.
                    evt.setCancel(true);
                    evt.setCancelMessage(String.format(ResManager.loadKDString("中标供应商(%1$s),其他签约方未上传附件。", "SrcDecisionsumSupEdit_2", "scm-src-formplugin", new Object[0]),  supplierSet.stream().collect(Collectors.joining("、"))));
                    return;
                }
                break;
            case "save":
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // Parent recalculation runs only when the save or submit actually succeeded.
                if (!evt.getOperationResult().isSuccess()) {
                    return;
                }
                setWinSupplier();
                break;
            default:
                break;
        }
    }

    /**
     * 直接采购时重新计算份额和汇总
     *
     */
    private void setWinSupplier() {
        // Runs only under an src_directpur parent. The ratio calculation runs before the total
        // calculation, both keyed by the parent bill's primary key and sharing one
        // SrcGlobalCalcContext.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (!entityId.equals("src_directpur")) {
            return;
        }

        DynamicObject parentDataEntity = parentView.getModel().getDataEntity();

        SrcGlobalCalcContext globalContext = new SrcGlobalCalcContext();

        SrcRatioFacade.getInstance().calculate(entityId, PdsCommonUtils.object2Long(parentDataEntity.getPkValue()), globalContext, false);
        SrcTotalFacade.getInstance().calculate(entityId, PdsCommonUtils.object2Long(parentDataEntity.getPkValue()), globalContext, false);

    }

    /**
     * 超链接点击事件
     *
     * @param evt
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens the src_analysetool list filtered to the parent project (parentid) and the row's
        // supplier. Rows whose result is "1" or "3" show records whose result is in the
        // order-ratio result set, and all other rows show records whose result is outside it.
        EntryGrid grid = (EntryGrid) evt.getSource();
        String gridKey = grid.getKey();
        if ("entryentity".equals(gridKey)) {
            // The row is read from the grid's focused row index, not from the click event.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (null != row) {
                long projectId = PdsCommonUtils.object2Long(this.getModel().getValue("parentid"));
                long supplierId = row.getLong("supplier.id");
                String result = row.getString("result");

                QFilter qfilters = new QFilter("project", "=", projectId);
                qfilters.and("supplier", "=", supplierId);
                Set<String> resultValueSet = PdsParameterUtils.getOrderRatioResultValueSet();
                if (!"1".equals(result) && !"3".equals(result)) {
                    qfilters.and("result", "not in", resultValueSet);
                } else {
                    qfilters.and("result", "in", resultValueSet);
                }

                OpenFormUtils.openListPage(this.getView(), "src_analysetool", ShowType.MainNewTabPage, null, qfilters, null);
            }
        }
    }
}
