/*
 * Drives a technical-review summary bill opened under a parent view. When data is bound it sets
 * the score input rules and loads entry rows, then fills the isothopenbybiz flag from flow
 * configuration. Row loading, score checks on inputscore and attachment checks on submit are
 * handed to extension plugins, looked up by class simple name and each run in turn. The binding
 * steps only run when a parent view exists and passes PdsCommonUtils.isValidBillType.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumAttachValidator;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumLoadEntryData;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumScoreValidator;

/**
 * 技术评审
 * 编辑界面
 *
 */
public class SrcBidassessTecsumEdit extends AbstractBillPlugIn {


    @Override
    public void initialize() {
        // Set in initialize, so the page-cache entry exists before any data binding or row setting
        // on this page.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        String scoreType = this.getModel().getDataEntity().getString("scoretype");
        // The mandatory flag is cleared first and then set only for score type "2", so inputscore
        // never stays required for other score types when data is bound again.
        PdsCommonUtils.setFieldMastInput(getView(), "inputscore", false);
        if (Objects.equals(scoreType, "2")) {
            // For score type "2" the parent view is also stored in SrcAppCache under this page's
            // id, which makes it reachable by that key from other code.
            SrcAppCache.put("src_bidassess_tecsum", this.getView().getPageId(), this.getView().getParentView());
            PdsCommonUtils.setFieldMastInput(getView(), "inputscore", true);
        }
        // 加载分录数据
        loadEntryData(this.getView(), evt);
        // 设置未完成评分的评委
        SrcBidAssessUtils.setUnFinishScorer(this.getView());
    }

    /**
     * 隐藏供应商名称，设置字段可见性及是否由商务开标
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        SrcBidOpenFacade.hideSupplierName(this.getView(), PdsCommonUtils.object2Long(getModel().getValue("parentid")));
        SrcBidOpenFacade.setPurlistFieldVisible(this.getView(), "entryentity", "purlist", this.getView().getParentView().getModel().getDataEntity());

        DynamicObject projectF7 = this.getModel().getDataEntity().getDynamicObject("projectf7");
        // The source flow id comes from the project's srctype. Together with the project id it
        // selects the isOthOpenByBiz parameter of pds_flowconfig, which falls back to false when
        // no value is found.
        long sourceFlowId = SrmCommonUtil.getPkValue(projectF7.getDynamicObject("srctype"));
        boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isOthOpenByBiz", Boolean.FALSE, SrmCommonUtil.getPkValue(projectF7)));
        getModel().setValue("isothopenbybiz", isOthOpenByBiz);
        // Values written during binding would otherwise mark the bill as changed, so the change
        // flag is reset after the last setValue.
        this.getModel().setDataChanged(false);
    }

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }

        String key = evt.getProperty().getName();
        // Only changes to inputscore run validation; other fields pass through.
        switch (key) {
            case "inputscore":
                verifyLargeRatio(this.getView(), evt);
                break;
            default:
                break;
        }
    }

    /**
     * 验证操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                verifyAttachmentUpload(this.getView(), args);
                break;
            default:
                break;
        }
    }

    /**
     * 验证评分占比
     */
    private void verifyLargeRatio(IFormView view, PropertyChangedArgs evt) {
        // Every registered score validator gets the same view and event. When none is registered,
        // nothing is checked.
        List<SrcBidassessTecsumScoreValidator> valids = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(SrcBidassessTecsumScoreValidator.class.getSimpleName(), null);
        for (SrcBidassessTecsumScoreValidator valid : valids) {
            valid.validate(view, evt);
        }
    }

    /**
     * 验证附件上传
     */
    private void verifyAttachmentUpload(IFormView view, BeforeDoOperationEventArgs args) {
        // The view and the operation args travel in one context, so the attachment handlers act on
        // this submit through those args.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setBeforeDoOperationEventArgs(args);
        List<IExtPluginHandler> valids = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(SrcBidassessTecsumAttachValidator.class.getSimpleName(), null);
        for (IExtPluginHandler valid : valids) {
            valid.process(context);
        }
    }

    /**
     * 加载数据实体内容
     *
     * @param view 视图
     */
    private void loadEntryData(IFormView view, EventObject evt) {
        // The rows come entirely from the extension loaders. If none is registered, the entry grid
        // is left as bound.
        List<SrcBidassessTecsumLoadEntryData> valids = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(SrcBidassessTecsumLoadEntryData.class.getSimpleName(), null);
        for (SrcBidassessTecsumLoadEntryData valid : valids) {
            valid.loadEntryData(view, evt);
        }
    }

}
