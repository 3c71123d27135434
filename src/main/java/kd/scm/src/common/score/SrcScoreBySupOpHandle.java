package kd.scm.src.common.score;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * Scoring by supplier, after a successful save or submit: every supplier cell of the form's score type
 * (ticks for fit items, else values) and every note is written back to its score row in the parent
 * scoring assistant, checked as a changed cell is; then the assistant runs its own save or submit. A
 * refused cell stops there, with the assistant's message.
 */
public class SrcScoreBySupOpHandle implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        AfterDoOperationEventArgs args = context.getAfterDoOperationEventArgs();
        String opKey = args.getOperateKey();
        IFormView view = context.getView();
        IFormView parentView = view.getParentView();
        if (!("save".equals(opKey) || "submit".equals(opKey)) || parentView == null
                || !args.getOperationResult().isSuccess()) {
            return;
        }
        boolean fitItems = "1".equals(PdsCommonUtils.object2String(view.getModel().getValue("scoretype"), ""));
        Map<String, DynamicObject> scoreRows = SrcScoreBySupUtil.getParentEntryMap(parentView);
        List<String> supplierKeys = SrcScoreBySupProChange.getSupplierKeys(view);
        int rowCount = view.getModel().getEntryRowCount(SrcScoreFacade.SCORE_ENTRY);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            for (String supplierKey : supplierKeys) {
                String scoreKey = fitItems ? SrcScoreBySupUtil.getCheckBoxKey(supplierKey)
                        : SrcScoreBySupUtil.getTextKey(supplierKey);
                if (!SrcScoreBySupProChange.writeCell(view, rowIndex, scoreKey, supplierKey, scoreRows)
                        || !SrcScoreBySupProChange.writeCell(view, rowIndex,
                                SrcScoreBySupUtil.getTextNoteKey(supplierKey), supplierKey, scoreRows)) {
                    return;
                }
            }
        }
        parentView.invokeOperation(opKey);
    }
}
