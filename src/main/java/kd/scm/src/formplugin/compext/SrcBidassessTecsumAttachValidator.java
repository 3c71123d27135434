package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 线下评分：提交时校验评分附件
 * <p>
 * Run by its simple name when an offline score page (technical summary, evaluation result,
 * aptitude result) is submitted; the context carries the page and the submit's arguments. Scores
 * entered offline are backed by the scoring sheet, so a page scored offline (as
 * {@link SrcBidassessTecsumOfflineValidator} decides) must hold at least one file in its attachment
 * panel; otherwise the submit is cancelled with a tip. Pages scored online pass.
 */
public class SrcBidassessTecsumAttachValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        BeforeDoOperationEventArgs args = context.getBeforeDoOperationEventArgs();
        if (null == view || null == args || args.isCancel()) {
            return;
        }
        SrcBidassessTecsumOfflineValidator offlineValidator = ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle(SrcBidassessTecsumOfflineValidator.class.getSimpleName(),
                        SrcBidassessTecsumOfflineValidator.class.getName());
        if (!offlineValidator.isOfflineScore(view)) {
            return;
        }
        AttachmentPanel panel = view.getControl(ATTACHMENT_PANEL);
        if (null != panel && !panel.getAttachmentData().isEmpty()) {
            return;
        }
        String message = ResManager.loadKDString("线下评分请先上传评分附件。", "SrcBidassessTecsumAttachValidator_0",
                "scm-src-formplugin", new Object[0]);
        view.showTipNotification(message);
        args.setCancel(true);
        getUnSuccedResult(context, message);
    }
}
