/*
 * Fills the evaluation detail form's entry grid with the score rows of the project shown in the
 * parent view, and handles two operations. afterBindData reads the project from the parent form,
 * filters and sorts that project's scores, and loads them into entryentity without leaving the
 * form marked as changed. beforeDoOperation sends "return" to the score-return facade and
 * "logquery" to a list of return records for the same project.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * 评标明细表单插件
 *
 */
public class SrcEvaluateDetailEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //评标基础信息视图
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        // Opened without a parent view there is no project to filter by, so the grid stays empty.
        if (null == parentView) {
            return;
        }
        DynamicObject projectObj = parentView.getModel().getDataEntity(true);
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        String orderBy = null;
        //按项目过滤评分
        QFilter scoreFilter = new QFilter("project", "=", projectId);
        // Score rows whose bill has bizstatus E are left out, and only bills whose index type has
        // basetype 8 are kept.
        scoreFilter.and("billid.bizstatus", "!=", "E");
        scoreFilter.and("billid.indextype.basetype", "=", "8");
        //追加排序
        orderBy = PdsOrderByUtils.getOrderByString("orderby011");
        //排除的字段：id、seq 及 property01 至 property20
        Set<String> excFields = new HashSet<>();
        excFields.add("id");
        excFields.add("seq");
        // Builds the names with two-digit numbering: i = 9 gives property09 and i = 10 gives
        // property10, so the set ends up with 22 names together with id and seq.
        for (int i = 1; i <= 20; i++) {
            if (i < 10) {
                excFields.add("property0" + i);
            } else {
                excFields.add("property" + i);
            }
        }
        //加载数据
        TemplateUtil.loadCompEntryData(this.getView(), "src_evaluatetask_scorerf7", scoreFilter, excFields, "entryentity",
                orderBy, false);
        //重置数据修改标记
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "return":
                this.scoreReturn(args);
                break;
            case "logquery":
            	// Reads the project from the parent form, as afterBindData does, and opens the
            	// return records of that project in a new main tab.
            	IFormView parentView = this.getView().getParentView();
            	if (null == parentView) {
            		break;
            	}
            	long projectId = SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity());
            	OpenFormUtils.openListPage(getView(), "src_evaluatereturn", ShowType.MainNewTabPage, null, new QFilter("project", "=", projectId), null);
            	break;
            default:
                break;
        }
    }

    /**
     * 评标退回
     */
    private void scoreReturn(BeforeDoOperationEventArgs args) {
        // The selected detail ids are read from the view and handed, with the event args, to the
        // facade that carries out the return.
        Object[] objects = SrcScoreFacade.getSelectDetailids(this.getView());
        // 评标退回
        SrcScoreFacade.scoreReturn(this.getView(), args, objects);
    }
}
