package kd.scm.src.formplugin.compext;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * 线下评分：录入分数校验
 * <p>
 * Looked up by its simple name when a score (inputscore) is entered on the offline score pages
 * (technical summary, evaluation result, aptitude result). An entered score is a percentage of the
 * index's full score, as the offline scoring converts it (score = value x index score / 100), so it
 * must lie between 0 and 100; a score outside that range is refused with a tip and the row gets
 * its previous score back.
 * <p>
 * Registering this validator also tells the offline scoring that the entered score is the
 * scorer's whole score: SrcBidassessTecsumSetDetailValue then no longer applies the scorer's weight.
 */
public class SrcBidassessTecsumScoreValidator implements IExtendPlugin {

    private static final long serialVersionUID = 1L;

    private static final BigDecimal MAX_SCORE = new BigDecimal(100);

    /**
     * 校验录入分数
     *
     * @param view the score page
     * @param evt  the change of inputscore
     */
    public void validate(IFormView view, PropertyChangedArgs evt) {
        if (null == view || null == evt || null == evt.getChangeSet()) {
            return;
        }
        for (ChangeData changeData : evt.getChangeSet()) {
            Object newValue = changeData.getNewValue();
            if (!(newValue instanceof Number)) {
                continue;
            }
            BigDecimal score = newValue instanceof BigDecimal ? (BigDecimal) newValue
                    : new BigDecimal(newValue.toString());
            if (score.compareTo(BigDecimal.ZERO) >= 0 && score.compareTo(MAX_SCORE) <= 0) {
                continue;
            }
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行：录入分数需在0到100之间。",
                    "SrcBidassessTecsumScoreValidator_0", "scm-src-formplugin", new Object[0]),
                    changeData.getRowIndex() + 1));
            view.getModel().setValue(evt.getProperty().getName(), changeData.getOldValue(), changeData.getRowIndex());
        }
    }
}
