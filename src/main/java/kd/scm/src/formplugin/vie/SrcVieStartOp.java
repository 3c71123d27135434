/*
 * Runs the bid-start operation inside its transaction. For each selected bill it stamps opendate
 * with the current server time, loads the compete bill for its project and that bill's last
 * bidding round, and lets SrcVieFacade update the statuses of the compete bill and its quote
 * bills. The facade collects the changed objects into lists, derives the cost-detail entries from
 * the quote bills, and all three lists are saved after the loop.
 */
package kd.scm.src.formplugin.vie;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.vie.SrcVieFacade;

/**
 * 竞价启动 操作服务插件
 *
 */
public class SrcVieStartOp extends AbstractOperationServicePlugIn {
    
    /**
     * These fields must be declared here so they are loaded onto the entities passed to the
     * transaction; the loop reads project and writes opendate.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("opendate");
        e.getFieldKeys().add("project");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        
        
        DynamicObject[] dataEntitys = args.getDataEntities();
        
        // The lists are accumulators filled by the facade calls; their capacities are only initial
        // sizes.
        List<DynamicObject> competeBillObjs = new ArrayList<>(1);
        List<DynamicObject> quoteBillObjs = new ArrayList<>(8);
        List<DynamicObject> costDetailObjs = new ArrayList<>(128);
        for (DynamicObject billObj : dataEntitys) {
            //刷新开标时间
            billObj.set("opendate", TimeServiceHelper.now());
            //设置竞价单状态
            long projectId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("project"));
            // The project reference's primary key is used directly as the compete bill's id.
            DynamicObject competebillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
            DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(competebillObj, null);
            SrcVieFacade.setCompeteBillStatus(billObj, competebillObj, turnsObj, competeBillObjs);
            //设置报价单状态，无竞价轮次时按第一轮处理
            SrcVieFacade.setQuoteBillStatus(projectId, null == turnsObj ? "1" : turnsObj.getString("turns"), null == turnsObj ? "1" : turnsObj.getString("vieturns"), quoteBillObjs);
        }
        
        //设置分录
        SrcVieFacade.setCostDetailStatus(quoteBillObjs, costDetailObjs);

        //保存
        PdsCommonUtils.saveDynamicObjects(competeBillObjs);
        // Quote bills are saved after compete bills, and the cost-detail entries derived from the
        // quote bills are saved last.
        PdsCommonUtils.saveDynamicObjects(quoteBillObjs);
        PdsCommonUtils.saveDynamicObjects(costDetailObjs);

    }

}
