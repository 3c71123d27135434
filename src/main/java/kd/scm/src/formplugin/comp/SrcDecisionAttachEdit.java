/*
 * Shows the parent bill's "src_decision_attach" attachments, with preview URLs, in the attachment
 * panel once data is bound, provided a parent exists and its id is not 0. After a successful
 * submit or unsubmit, it runs the SrcCreateContractAttachments extension plugin with a context
 * holding this view, the parent bill, its primary key and the operation key.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.attach.SrcCreateContractAttachments;

/**
 * 描述：决策附件参照编辑页面
 */
public class SrcDecisionAttachEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent there is no bill to take attachments from, so the panel is left empty.
        if (Objects.isNull(parentView)){
            return;
        }
        Long id = parentView.getModel().getDataEntity().getLong("id");
        // An id of 0 marks a parent bill that has not been saved, so no attachments are looked up.
        if(id == 0){
            return;
        }
        List<Map<String, Object>> allAttachs = AttachmentUtils
                .getAllAttachList(null, this.getView().getParentView(), "src_decision_attach");
        // Preview URLs are set on the list before binding; an empty or null list leaves the panel
        // unbound.
        if (null != allAttachs && allAttachs.size() > 0) {
            AttachmentUtils.setAttachPreviewUrl(allAttachs);
            AttachmentPanel attachmentPanel = getView().getControl("attachmentpanel");
            attachmentPanel.bindData(allAttachs);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        String opKey = args.getOperateKey();
        // A missing or failed result stops here, so the plugin never runs after an operation that
        // did not succeed.
        if (null == result || !result.isSuccess()) {
            return;
        }
        switch (opKey) {
        case "submit":
        case "unsubmit":
            createContractAttach(opKey);
            break;
        default:
            break;
        }
    }


    /**
     * Builds the extension context from the parent bill and its primary key, then runs the plugin
     * registered under SrcCreateContractAttachments' simple class name.
     */
    public void createContractAttach(String opKey){
        DynamicObject billObj = this.getView().getParentView().getModel().getDataEntity();
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setProjectObj(billObj);
        context.setProjectId(SrmCommonUtil.getPkValue(billObj));
        context.setOperationKey(opKey);
        ExtPluginFactory.executeExtplugin(SrcCreateContractAttachments.class.getSimpleName(),
                context,false);
    }
}
