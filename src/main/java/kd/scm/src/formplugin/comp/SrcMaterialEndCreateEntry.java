/*
 * Fills the entry grid of the material-end form with purchase lists that can be ended. It checks
 * that a scheme is chosen, sets type to 2 and clears the grid. It then takes the ids matched by
 * the scheme, drops those already ended for the parent view's project, and keeps only ids valid
 * for the listed project statuses. Each remaining id becomes one row with its count. Depending on
 * the scheme's isResourceAfterPurlistEnd parameter, each row also gets sourcing values copied from
 * projectf7.
 */
package kd.scm.src.formplugin.comp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

/**
 * 获取流标
 */
public class SrcMaterialEndCreateEntry implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 生成明细
        createPurlistEntry(context);
    }

    /**
     * 生成明细
     */
    public void createPurlistEntry(ExtPluginContext context) {
        // Without a scheme the method stops before touching the grid, so any existing rows stay.
        if (!verifyData(context)) {
            return;
        }
        
        AbstractFormDataModel model = (AbstractFormDataModel)context.getView().getModel();
        model.setValue("type", "2");
        // Setting type and deleting rows happen before the empty check below, so an empty result
        // still leaves the grid cleared and type set to 2.
        model.deleteEntryData("entryentity");
        Map<String, Object> paramMap = new HashMap<>(1);
        DynamicObject projectObj = context.getView().getModel().getDataEntity().getDynamicObject("projectf7");
        String number = context.getView().getModel().getDataEntity().getString("scheme.number");
        paramMap.put("number", number);
        // The scheme number is passed both as an argument and as the number entry of paramMap. The
        // returned list may be null, which the checks below handle.
        List<Long> purlistIds = SchemeFilterUtils.getAllSchemeIds(projectObj, number, paramMap);
        boolean isResource = PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "isResourceAfterPurlistEnd", false));
        // 未计入流标的明细
        long projectId = SrmCommonUtil
                .getPkValue(
                        context.getView().getParentView().getModel().getDataEntity().getDynamicObject("project")
                );
        Set<Long> endPurlisIds = PdsPurlistUtils.getPurilstEndIds(projectId);
        if (null != purlistIds) {
            // removeAll changes the list returned by getAllSchemeIds in place.
            purlistIds.removeAll(endPurlisIds);
        }
        
        // 处于有效项目状态的采购清单
        Set<Long> validPurlisIds = PdsPurlistUtils.getValidPurilstIds(projectId, 
                PdsCommonUtils.buildSet(new String[] { ProjectStatusEnums.TOQUOTE.getValue(), ProjectStatusEnums.QUOTED.getValue(), ProjectStatusEnums.OPENED.getValue(),
                        ProjectStatusEnums.CLOSED.getValue(), ProjectStatusEnums.DECIDED.getValue(), ProjectStatusEnums.SIGNED.getValue() }));
        // isValid is true when at least one remaining id is also in the valid set, and the list is
        // copied into a HashSet before intersecting.
        boolean isValid = null != purlistIds && PdsCommonUtils.getIntersectSet(new HashSet<>(purlistIds), validPurlisIds).size() > 0;
        if (null == purlistIds || purlistIds.size() == 0 || !isValid) {
            // The tip names the chosen scheme, so the user sees which scheme found nothing.
            context.getView().showTipNotification(String.format(ResManager.loadKDString("无符合条件的记录，请检查：%1$s。", "SrcMaterialEndCreateEntry_0", "scm-src-formplugin", new Object[0]), context.getView().getModel().getDataEntity().getString("scheme.name")));
            return;
        }
        
        // 有效供应商拟定的数量
        Map<Long, Integer> countMap = PdsPurlistUtils.getValidPurilstCount(projectId, 
                PdsCommonUtils.buildSet(new String[] { ProjectStatusEnums.QUOTED.getValue(), ProjectStatusEnums.OPENED.getValue(), ProjectStatusEnums.CLOSED.getValue(),
                        ProjectStatusEnums.DECIDED.getValue(), ProjectStatusEnums.SIGNED.getValue() }));
        
        // Rows are gathered in a TableValueSetter and created in one batch at the end. index
        // counts only ids that pass the validity check, so row indexes stay contiguous from 0.
        TableValueSetter ts = new TableValueSetter();
        int index = 0;
        for (long purlistId : purlistIds) {
            // 未有效供应商报价的采购清单剔除
            if (!validPurlisIds.contains(purlistId)) {
                continue;
            }
            ts.set("purlist", purlistId, index);
            // countMap is built from a narrower status set than validPurlisIds, since TOQUOTE is
            // absent. A valid id can therefore have no entry, and its count is then set to null.
            ts.set("count", countMap.get(purlistId), index);
            // When the scheme parameter is true, each row is marked for sourcing and takes srctype
            // and bidname from projectf7; otherwise only issource 0 is set.
            if (isResource) {
                ts.set("issource", "1", index);
                ts.set("srctype", projectObj.getLong("srctype.id"), index);
                ts.set("bidname", projectObj.getString("bidname"), index);
            } else {
                ts.set("issource", "0", index);
            }
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * 校验数据完整性
     */
    public boolean verifyData(ExtPluginContext context) {
        // Only the scheme field is checked, and a false result also shows a tip to the user.
        DynamicObject schemeObj = context.getView().getModel().getDataEntity().getDynamicObject("scheme");
        if (null == schemeObj) {
            context.getView().showTipNotification(ResManager.loadKDString("标的流标过滤方案不能为空。", "SrcMaterialEndCreateEntry_2", "scm-src-formplugin", new Object[0]));
            return false;
        }
        
        return true;
    }
}
