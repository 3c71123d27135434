/*
 * Edits a clarification task by handing each form event to PdsQuestionFacade. This covers page
 * setup after binding, F7 filters for project, package and supplierscope, reactions to field
 * changes, checks before save or submit, and follow-up actions after them. Closing the form
 * refreshes its parent view so the parent shows the result.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 标邀澄清任务
 */
public class SrcClarifyEdit extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PdsQuestionFacade.clarifyPageInit(this.getView());
        // Values set by clarifyPageInit would otherwise leave the page marked as changed, so the
        // change flag is reset last.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        PdsQuestionFacade.clarifyFilter(this.getView(),evt);
    }

    /**
     * 属性值改变时
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Every field change goes to the facade, which gets the view and the event and decides
        // what to update.
        PdsQuestionFacade.clarifyPrgChg(this.getView(),evt);
    }


    /**
     * 操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String opKey = ((AbstractOperate)evt.getSource()).getOperateKey();
        switch (opKey){
            case "submit":
            case "save": //提交或保存前校验
                // Save and submit share one check, which receives the operation event.
                PdsQuestionFacade.clarifyHandle(this.getView(),evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey){
            case "submit":
                // The follow-up differs by operation. Submit and save each call their own facade
                // method with the result args.
                PdsQuestionFacade.doSubmitAfterSubmit(this.getView(),args);
                break;
            case "save":
                PdsQuestionFacade.auditAfterSave(this.getView(),args);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //项目编码
        BasedataEdit projectBase = (BasedataEdit) getView().getControl("project");
        // Each listener is attached only if the form contains that control.
        if (null != projectBase) {
            projectBase.addBeforeF7SelectListener(this);
        }
        //包号
        BasedataEdit packageBase = (BasedataEdit) getView().getControl("package");
        if (null != packageBase) {
            packageBase.addBeforeF7SelectListener(this);
        }
        //发放对象
        BasedataEdit supplierscope = (BasedataEdit) getView().getControl("supplierscope");
        if (null != supplierscope) {
            supplierscope.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 刷新父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        PdsCommonUtils.refreshParentView(this.getView());
    }


}
