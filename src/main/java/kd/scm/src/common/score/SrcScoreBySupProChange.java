package kd.scm.src.common.score;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * Scoring by supplier, a changed cell: the supplier's tick, value or note goes into that supplier's
 * score row in the parent scoring assistant and is checked there as the assistant checks a row (a tick
 * runs the assistant's pass/fail fill, a value SrcScoreFacade.inputControl with its messages). The row's
 * cells then show what the score row holds, so a refused entry is undone; verifyOk tells whether the
 * entry was kept.
 */
public class SrcScoreBySupProChange implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        PropertyChangedArgs args = context.getPropertyChangeArgs();
        String cellKey = args.getProperty().getName();
        String supplierKey = cellKey.substring(cellKey.indexOf('_') + 1);
        IFormView view = context.getView();
        boolean verifyOk = true;
        for (int i = 0; i < args.getChangeSet().length; i++) {
            verifyOk &= writeCell(view, args.getChangeSet()[i].getRowIndex(), cellKey, supplierKey,
                    SrcScoreBySupUtil.getParentEntryMap(view.getParentView()));
        }
        context.setVerifyOk(verifyOk);
    }

    /**
     * Writes one supplier cell of the row into its score row (of scoreRows, the parent's rows by
     * SrcScoreBySupUtil's key) and shows the score row back in the row. False when the score row did
     * not keep the entry; true for a cell without a score row or a key that is no supplier cell.
     */
    static boolean writeCell(IFormView view, int rowIndex, String cellKey, String supplierKey,
            Map<String, DynamicObject> scoreRows) {
        DynamicObject row = view.getModel().getEntryRowEntity(SrcScoreFacade.SCORE_ENTRY, rowIndex);
        DynamicObject scoreRow = row == null ? null : scoreRows.get(SrcScoreBySupUtil.getRowGroupKey(row, supplierKey));
        if (scoreRow == null) {
            return true;
        }
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        int scoreRowIndex = parentModel.getEntryEntity(SrcScoreFacade.SCORE_ENTRY).indexOf(scoreRow);
        Object entered = row.get(cellKey);
        if (cellKey.equals(SrcScoreBySupUtil.getCheckBoxKey(supplierKey))) {
            parentModel.setValue("isfitted", entered, scoreRowIndex);
        } else if (cellKey.equals(SrcScoreBySupUtil.getTextKey(supplierKey))) {
            parentModel.beginInit();
            parentModel.setValue("value", entered, scoreRowIndex);
            parentModel.endInit();
            SrcScoreFacade.inputControl(parentView, scoreRowIndex);
        } else if (cellKey.equals(SrcScoreBySupUtil.getTextNoteKey(supplierKey))) {
            parentModel.beginInit();
            parentModel.setValue("note", entered, scoreRowIndex);
            parentModel.endInit();
        } else {
            return true;
        }
        view.sendFormAction(parentView);
        showCells(row, supplierKey, scoreRow);
        view.updateView(SrcScoreFacade.SCORE_ENTRY, rowIndex);
        return PdsCommonUtils.object2String(entered, "").equals(PdsCommonUtils.object2String(row.get(cellKey), ""));
    }

    /** Shows the score row's tick, value and note in the supplier's cells of the row. */
    static void showCells(DynamicObject row, String supplierKey, DynamicObject scoreRow) {
        row.set(SrcScoreBySupUtil.getCheckBoxKey(supplierKey), scoreRow.getBoolean("isfitted"));
        row.set(SrcScoreBySupUtil.getTextKey(supplierKey), scoreRow.getString("value"));
        row.set(SrcScoreBySupUtil.getTextNoteKey(supplierKey), scoreRow.getString("note"));
    }

    /** The suppliers of the form (the keys of its "supplier" param), in order. */
    static List<String> getSupplierKeys(IFormView view) {
        List<String> keys = new ArrayList<>();
        Object suppliers = PdsCommonUtils.getCustomParamValue(view, "supplier");
        if (suppliers instanceof Map) {
            for (Object key : ((Map<?, ?>) suppliers).keySet()) {
                keys.add(String.valueOf(key));
            }
        }
        return keys;
    }
}
