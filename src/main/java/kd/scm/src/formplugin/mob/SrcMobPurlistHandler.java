/*
 * Loads the project's purchase list lines from src_purlistf7 into the entry_purlist entry. The
 * lines are restricted by bill type and entry status, chosen by the entity of the mobile view.
 * setData builds the entry from them through PdsMobUtils.
 */
package kd.scm.src.formplugin.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.mob.PdsMobUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcMobPurlistHandler implements IPdsMobDataHandler {

    private static final long serialVersionUID = -4964400985422167358L;

    @Override
    public void initContext(PdsMobDataContext context) {
        context.setSuffix("_purlist");
        context.setEntryEntity("entry" + context.getSuffix());
        
    }

    @Override
    public void getData(PdsMobDataContext context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilter = new QFilter("project", "=", projectId);
        // Every entity, including those matched by no case, loads only lines whose isbizitem is
        // "0".
        qfilter.and("isbizitem", "=", "0");
        String entityName = context.getView().getEntityId();
        // Project, bid publish and bid doc views take bill type "1" lines at TOQUOTE status.
        // Scorer task, compare, predecision, decision and contract views take bill types "2" or
        // "4" at OPENED status. Any other entity id matches no case and keeps only the project and
        // isbizitem filters.
        switch (entityName) {
            case "src_project":
            case "src_bidpublish":
            case "src_biddoc": {
                qfilter.and("billtype", "=", "1");
                qfilter.and("entrystatus", "=", ProjectStatusEnums.TOQUOTE.getValue());
                break;
            }
            case "src_scorertask":
            case "src_compare":
            case "src_predecision":
            case "src_decision":
            case "src_contract": {
                qfilter.and("billtype", "in", PdsCommonUtils.buildSet("2", "4"));
                qfilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
                break;
            }
            
        }
        
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
        // When no lines match, the context rows are left unset.
        if (null == rows || rows.length == 0) {
            return;
        }
        context.setRows(rows);
        
    }

    @Override
    public void setData(PdsMobDataContext context) {
        PdsMobUtils.createEntry(context);
    }

}
