/*
 * Backs the start-bidding form. Before data binding it takes the business bill id from the form's
 * custom parameters, stores it in the project field, then loads that compete bill to fill the
 * round fields: open date, bid time, bid status, round entry, turns and vie turns. When confirm
 * completes, it triggers the send-message operation with the bidstart key for the project,
 * refreshes the calling view and closes itself.
 */
package kd.scm.src.formplugin.vie;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.VieTurnsEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 启动竞价 表单插件
 *
 */
public class SrcVieStartPlugin extends AbstractFormPlugin {
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setProjectId();
        // This must run after setProjectId, because it reads the project field that setProjectId
        // fills; if no project is set, it does nothing.
        setVieTurns();
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
        case "confirm":
            // The id is read back from the model's project reference, not from the form's custom
            // parameters.
            long projectId = getModel().getDataEntity().getLong("project.id"); //单据ID
            PdsCommonUtils.doOperation("pds_sendmessage", projectId, "bidstart", null);
            PdsCommonUtils.refreshParentView(this.getView());
            // The parent view is refreshed before this form closes, so the refresh still has this
            // view to reach it through.
            this.getView().close();
            break;
        default:
            break;
        }
    }
    
    /**
     * 业务单据信息
     */
    private void setProjectId() {
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        long projectId = PdsCommonUtils.object2Long(paramMap.get("billid")); // 业务单据ID
        getModel().setValue("project", projectId);
    }
    
    /**
     * 竞价信息
     */
    private void setVieTurns() {
        DynamicObject projectObj = getModel().getDataEntity().getDynamicObject("project");
        if (null == projectObj) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(projectObj); //单据ID
        Map<String, Object> turnsMap = new HashMap<String, Object>(4);
        DynamicObject competeBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
        turnsMap.put("turnsopendate", competeBillObj.getDate("planopendate")); //开标时间取寻源项目的计划开标时间
        turnsMap.put("turnsbidtime", competeBillObj.getInt("bidtime")); //竞价时间取寻源项目的竞价时间
        turnsMap.put("turnsbidstatus", competeBillObj.getString("bidstatus"));

        // When a last bidding round exists, its entry id, turns and vie turns are copied.
        // Otherwise "entryid" is never put into the map, so setTurnsInfo writes null into that
        // field.
        DynamicObject vieTurnsObj = PdsVieHelper.getLastVieTurnsObj(competeBillObj, null);
        if (null != vieTurnsObj) {
            turnsMap.put("entryid", vieTurnsObj.getPkValue());
            turnsMap.put("turns", vieTurnsObj.getString("turns"));
            turnsMap.put("vieturns", vieTurnsObj.getString("vieturns"));
        } else {
            // With no bidding round, turns come from the last negotiation round unless that value
            // is null or "0", in which case NEGOTIATE00 is used. For example, a last negotiation
            // round of "2" gives turns "2", and vie turns is always VIE01 on this path.
            String negTurns = PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(SrmCommonUtil.getPkValue(competeBillObj)));
            if (null != negTurns && !"0".equals(negTurns)) {
                turnsMap.put("turns", negTurns);
            } else {
                turnsMap.put("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
            }
            turnsMap.put("vieturns", VieTurnsEnums.VIE01.getValue());
        }

        setTurnsInfo(turnsMap);
    }
    
    /**
     * Every key is written even if it is missing from the map, so an absent value clears the
     * matching field instead of keeping an old one.
     */
    private void setTurnsInfo(Map<String, Object> turnsMap) {
        getModel().setValue("entryid", turnsMap.get("entryid"));
        getModel().setValue("turns", turnsMap.get("turns"));
        getModel().setValue("vieturns", turnsMap.get("vieturns"));
        getModel().setValue("turnsopendate", turnsMap.get("turnsopendate"));
        getModel().setValue("turnsbidtime", turnsMap.get("turnsbidtime"));
        getModel().setValue("turnsbidstatus", turnsMap.get("turnsbidstatus"));
    }
}
