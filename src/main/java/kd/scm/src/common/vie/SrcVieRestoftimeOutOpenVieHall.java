/*
 * Runs when a form opens. If the project's compete bill is still bidding but its end time from
 * SrcVieFacade.getEndDate has been reached, it opens the bidding hall page in a new main tab. The
 * page receives the project, the id of the bill behind the page, the entity id and the latest
 * bidding turn.
 */
package kd.scm.src.common.vie;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 打开单据时，项目仍在竞价中但本轮剩余时间已用完（结束时间已过），打开比价大厅（src_vie_online）
 * 由大厅结束本轮竞价。上下文：projectId 寻源项目，view 当前页面，entityId 当前单据，sourceBill 调用方插件。
 */
public class SrcVieRestoftimeOutOpenVieHall implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String VIE_HALL = "src_vie_online";

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        long projectId = context.getProjectId();
        // Without a view there is nowhere to open the hall, and project id 0 means there is no
        // compete bill to check.
        if (view == null || projectId == 0L) {
            return;
        }
        DynamicObject competeBill = BusinessDataServiceHelper.loadSingle(projectId, SrcVieFacade.COMPETE_BILL);
        if (competeBill == null
                || !SrcVieStatusEnums.BIDDING.getValue().equals(competeBill.getString("bidstatus"))) {
            return;
        }
        Date endDate = SrcVieFacade.getEndDate(competeBill);
        // A time equal to the end time counts as expired, because before returns false then.
        if (endDate == null || TimeServiceHelper.now().before(endDate)) {
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("project", projectId);
        // srcbillid is the primary key of the current page's data entity.
        paramMap.put("srcbillid", view.getModel().getDataEntity().getPkValue());
        paramMap.put("entityid", context.getEntityId());
        paramMap.put("vieturns", PdsVieHelper.getLastVieTurns(projectId, null));
        OpenFormUtils.openDynamicPage(view, VIE_HALL, ShowType.MainNewTabPage, paramMap, null);
    }
}
