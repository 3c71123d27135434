package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 评标文件清单：组件并行开标校验
 * <p>
 * Run by the evaluation document list (comp/SrcBidAssessDocEdit) when no document filter scheme
 * applies; the list is loaded only when this check leaves the context verified. Under parallel
 * opening the technical and the business side are assessed on separate bills: the business
 * assessment shows the business documents, so its list stays empty until the project's business
 * bid has been opened. Every other bill (technical side, serial opening, no parent bill) passes.
 */
public class SrcBidDocParallelOpenVerify implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (null == view || null == view.getParentView()) {
            return;
        }
        DynamicObject billObj = view.getParentView().getModel().getDataEntity();
        if (!SrcBidAssessUtils.isParallelOpenBiz(billObj)) {
            context.setVerifyOk(true);
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity().getDynamicObject("projectf7"));
        if (projectId == 0L) {
            projectId = SrmCommonUtil.getPkValue(billObj);
        }
        boolean isBizOpened = SrcProjectUtil.hasBizOpen(projectId);
        context.setVerifyOk(isBizOpened);
        if (!isBizOpened) {
            context.setMessage(ResManager.loadKDString("商务标尚未开标，暂不显示评标文件。", "SrcBidDocParallelOpenVerify_0",
                    "scm-src-formplugin", new Object[0]));
        }
    }
}
