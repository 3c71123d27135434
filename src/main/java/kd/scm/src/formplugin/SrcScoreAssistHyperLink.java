/*
 * Opens the source bill of a score entry row when its project hyperlink is clicked. The listener
 * is registered on the score_entry grid, and for the project field the row's project primary key
 * is used as the bill id. The bill opens read-only in a new main tab, as src_expertevaluate when
 * SrcScoreFacade reports this entity as an evaluation score and as src_scorertask otherwise;
 * clicks on any other field are ignored.
 */
package kd.scm.src.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.score.SrcScoreFacade;

public class SrcScoreAssistHyperLink extends AbstractFormPlugin implements HyperLinkClickListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("score_entry");
        // 为单据体字段添加超链接点击监听器
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // 如果是评分项目字段
        switch (args.getFieldName()) {
            case "project":
                // 获取源项目id
                long billId = SrmCommonUtil.getPkValue(this.getModel().getEntryRowEntity("score_entry", args.getRowIndex()).getDynamicObject("project"));
                // 如果来源是评标任务
                String entityName = SrcScoreFacade.isEvaluateScore(this.getView().getEntityId()) ? "src_expertevaluate" : "src_scorertask";
                OpenFormUtils.openBillPage(this.getView(), entityName,
                        Long.valueOf(billId), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                break;

            default:
                break;
        }
    }

}
