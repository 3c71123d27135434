package kd.scm.src.common.score;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * Scoring by supplier, supplier data: fills each supplier's cells of each row (tick, value, note)
 * from that supplier's score row for the row's item in the parent scoring assistant.
 */
public class SrcScoreInitSupData implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        Map<String, DynamicObject> scoreRows = SrcScoreBySupUtil.getParentEntryMap(view.getParentView());
        List<String> supplierKeys = SrcScoreBySupProChange.getSupplierKeys(view);
        for (DynamicObject row : view.getModel().getEntryEntity(SrcScoreFacade.SCORE_ENTRY)) {
            for (String supplierKey : supplierKeys) {
                DynamicObject scoreRow = scoreRows.get(SrcScoreBySupUtil.getRowGroupKey(row, supplierKey));
                if (scoreRow != null) {
                    SrcScoreBySupProChange.showCells(row, supplierKey, scoreRow);
                }
            }
        }
        view.updateView(SrcScoreFacade.SCORE_ENTRY);
    }
}
