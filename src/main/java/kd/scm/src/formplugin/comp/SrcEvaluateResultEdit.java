/*
 * Drives the bid-evaluation scoring form that is opened from a parent view. Before binding, it
 * caches the parent view, copies the parent's score type onto this form, marks the scorers who
 * have not finished, and then clears the changed flag. Each edit of inputscore first goes through
 * the extension score validators and then recomputes that row's grade. Submit runs the extension
 * attachment validators. Validators are looked up from ExtPluginFactory by the simple name of
 * their class, so every registered implementation takes part.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcEvaluateUtils;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumAttachValidator;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumScoreValidator;

/**
 * 评标评分编辑 插件
 */
public class SrcEvaluateResultEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        //把父窗口存入缓存
        SrcAppCache.put(this.getView().getEntityId(), this.getView().getPageId(), parentView);
        String scoreType = parentView.getModel().getDataEntity().getString("scoretype");
        this.getModel().setValue("scoretype", scoreType);
        // Score type 2 makes inputscore mandatory; for any other type the control's required
        // setting is left unchanged.
        if (Objects.equals(scoreType, "2")) {
            TextEdit inputScore = this.getControl("inputscore");
            inputScore.setMustInput(true);
        }
        SrcBidAssessUtils.setUnFinishScorer(this.getView());
        //重置数据修改标记
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        IFormView parentView = this.getView().getParentView();
        // Without a parent view, an edit is neither validated nor graded.
        if (parentView == null) {
            return;
        }
        String key = evt.getProperty().getName();
        switch (key) {
            case "inputscore":
                //校验评分
                verifyLargeRatio(this.getView(), evt);
                updateEvaluateGrade(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                //提交时校验附件上传
                verifyAttachmentUpload(this.getView(), args);
                break;
            default:
                break;
        }
    }

    /**
     * 校验评分
     */
    private void verifyLargeRatio(IFormView view, PropertyChangedArgs evt) {
        // Implementations are fetched again on every score change, by the simple class name of
        // SrcBidassessTecsumScoreValidator, and each one receives the same view and event.
        List<SrcBidassessTecsumScoreValidator> validators = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(SrcBidassessTecsumScoreValidator.class.getSimpleName(), null);
        for (SrcBidassessTecsumScoreValidator validator : validators) {
            validator.validate(view, evt);
        }
    }

    /**
     * 更新评分等级
     */
    private void updateEvaluateGrade(PropertyChangedArgs evt) {
        // Every entry of the change set is handled, so a change that touches several rows at once
        // regrades each of them.
        for (int i = 0; i < evt.getChangeSet().length; i++) {
            int index = evt.getChangeSet()[i].getRowIndex();
            Object newObj = evt.getChangeSet()[i].getNewValue();
            if (null != newObj) {
                DynamicObject row = this.getModel().getEntryRowEntity("entryentity", index);
                // The score is read back from the row, which already holds the new value, and matched
                // against the grade scheme of the row's score task; a fresh empty map is passed on
                // every call.
                long gradeSchemeId = SrcEvaluateUtils.getScoreGrade(new HashMap<>(),
                        row.getLong("scoretask.gradescheme.id"), row.getBigDecimal("inputscore"));
                this.getModel().setValue("grade", gradeSchemeId, index);
            } else {
                // Clearing the score also clears the grade, so a row never keeps a grade without a
                // score.
                this.getModel().setValue("grade", null, index);
            }
        }
    }

    /**
     * 验证是否上传文件
     */
    private void verifyAttachmentUpload(IFormView view, BeforeDoOperationEventArgs args) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The operation args travel in the context, so each handler sees the submit that is being
        // performed.
        context.setBeforeDoOperationEventArgs(args);
        List<IExtPluginHandler> validators = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(SrcBidassessTecsumAttachValidator.class.getSimpleName(), null);
        for (IExtPluginHandler validator : validators) {
            validator.process(context);
        }
    }
}
