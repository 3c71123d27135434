/*
 * Form plugin for the supplementary-note form of pre-award amounts, opened as a child of another
 * view. When the parent is a pre-award summary that is neither audited nor closed, it hides the
 * header amount and ratio fields and labels the matching entry-grid columns with those fields'
 * display names. Changing the sum type, the all-supplier flag or the package flag wipes the entry
 * rows.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.DecimalEdit;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description 预中标金额补充说明表单插件
 */
public class SrcPreDecisionSumEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Grid setup depends on the parent view, so a standalone form or an audited or closed
        // parent keeps the default layout.
        if(isNeedSetEntryGrid()){
            setEntryGridVisible();
            setEntryGridTitle();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The entry rows are built for a given combination of these three fields, so changing any
        // of them discards every row rather than keeping rows that no longer match.
        switch (propertyName){
            case "sumtype":
            case "isallsupplier":
            case "ispackage":
                deleteDecisionsum();
                break;
            default:
                break;
        }
    }
    /**
     * 删除预中标供应商
     */
    public void deleteDecisionsum() {
        getModel().deleteEntryData("entryentity");
    }

    /**
     * 隐藏预中标相关字段
     */
    private void setEntryGridVisible() {
        // Only the header fields are hidden; their labels are still read by setEntryGridTitle,
        // which must therefore run after this and still finds the controls.
        this.getView().setVisible(false, "preamount", "preorderratio", "pretaxamount", "preorderratio1", "contracttype");
    }

    /**
     * 根据界面字段名称设置预中标名称
     */
    private void setEntryGridTitle() {
        // Each header field is paired with one entry column, for example preamount with amount and
        // preorderratio1 with orderratio1, so the grid shows the same caption the header field
        // would have shown.
        DecimalEdit preAmountEdit = this.getView().getControl("preamount");
        String preAmountName = preAmountEdit.getProperty().getDisplayName().toString();
        PdsCommonUtils.setEntryGridTitle(this.getView(), "entryentity", "amount", preAmountName);
        DecimalEdit preOrderRatioEdit = this.getView().getControl("preorderratio");
        String preOrderRatioName = preOrderRatioEdit.getProperty().getDisplayName().toString();
        PdsCommonUtils.setEntryGridTitle(this.getView(), "entryentity", "orderratio", preOrderRatioName);
        DecimalEdit preTaxAmountEdit = this.getView().getControl("pretaxamount");
        String preTaxAmountName = preTaxAmountEdit.getProperty().getDisplayName().toString();
        PdsCommonUtils.setEntryGridTitle(this.getView(), "entryentity", "taxamount", preTaxAmountName);
        DecimalEdit preOrderRatioEdit1 = this.getView().getControl("preorderratio1");
        String preOrderRatioName1 = preOrderRatioEdit1.getProperty().getDisplayName().toString();
        PdsCommonUtils.setEntryGridTitle(this.getView(), "entryentity", "orderratio1", preOrderRatioName1);
    }

    /**
     * 只需要在未审核、未关闭的预中标页面上设置分录列表
     */
    private boolean isNeedSetEntryGrid () {
        // A null parent means the form was not opened from another view, so there is no status to
        // check.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return false;
        }
        String entityId = parentView.getEntityId();
        //非预中标汇总的页面直接跳过，不需要设置list列表的名称
        if (!"src_predecision".equals(entityId)) {
            return false;
        }
        // The status comes from the parent's data entity, not from this form's own model.
        String billStatus = parentView.getModel().getDataEntity().getString("billstatus");
        //审核，关闭的预中标不需要设置
        if (BillStatusEnum.AUDIT.getVal().equals(billStatus) || BillStatusEnum.CLOSED.getVal().equals(billStatus)) {
            return false;
        }
        return true;
    }
}
