package kd.scm.src.formplugin.ext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * 采购合同下推采购订单校验（星空 / EAS）
 * <p>
 * Checks a contract page before "toorder" (XK) or "toeasorder" (EAS) and answers the system the
 * push goes to: "XK" or "EAS", or null when the push is refused (the operation is then cancelled
 * with a tip). The push needs the target system's integration, an audited contract, entries to push
 * (the selected ones, else all) and one demand source among them. For the conversion picker and its
 * callback it keeps in the page cache the demand source ("source") and the pushed entry ids as JSON
 * ("selectRows").
 */
public class SrcContractToOrderValidator implements IExtendPlugin {

    private static final long serialVersionUID = 1L;

    /** 星空 */
    protected static final String SOURCE_XK = "XK";

    /** EAS */
    protected static final String SOURCE_EAS = "EAS";

    /**
     * 下推前校验
     *
     * @param view the contract page
     * @param args the arguments of the push operation
     * @return "XK" or "EAS" when the push may go on, null when it was refused
     */
    public String validate(IFormView view, BeforeDoOperationEventArgs args) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        String target = "toeasorder".equals(operateKey) ? SOURCE_EAS : SOURCE_XK;
        return validateRows(view, args, target) ? target : null;
    }

    /**
     * 校验集成配置、单据状态、所选分录及其需求来源，并缓存需求来源与分录id
     *
     * @return true when the push to the target system may go on
     */
    protected boolean validateRows(IFormView view, BeforeDoOperationEventArgs args, String target) {
        DynamicObjectCollection rows = getPushRows(view, args, target);
        if (null == rows) {
            return false;
        }
        Set<String> reqSources = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            reqSources.add(row.getString("reqsource"));
        }
        if (reqSources.size() > 1) {
            return refuse(view, args, ResManager.loadKDString("不允许跨需求来源下推，请分开下推。",
                    "SrcContractToOrderValidator_3", "scm-src-formplugin", new Object[0]));
        }
        view.getPageCache().put("source", reqSources.iterator().next());
        cacheSelectRows(view, rows);
        return true;
    }

    /**
     * 下推的分录：需有目标系统的集成配置、单据已审核，取所选分录（未选时全部分录）
     *
     * @return the entries to push, or null when the push was refused
     */
    protected DynamicObjectCollection getPushRows(IFormView view, BeforeDoOperationEventArgs args, String target) {
        if (null == view) {
            return null;
        }
        boolean hasConfig = SOURCE_EAS.equals(target) ? ApiConfigUtil.hasEASScmConfig() : ApiConfigUtil.hasXKScmConfig();
        if (!hasConfig) {
            refuse(view, args, String.format(ResManager.loadKDString("未配置%1$s集成，不允许下推。",
                    "SrcContractToOrderValidator_0", "scm-src-formplugin", new Object[0]), target));
            return null;
        }
        DynamicObject billObj = view.getModel().getDataEntity(true);
        if (!"C".equals(billObj.getString("billstatus"))) {
            refuse(view, args, String.format(ResManager.loadKDString("单据%1$s不是已审核状态，无法下推。",
                    "SrcContractToOrderValidator_1", "scm-src-formplugin", new Object[0]), billObj.getString("billno")));
            return null;
        }
        DynamicObjectCollection rows = SrcContractUtils.getSelectRows(view, view.getModel(),
                billObj.getDynamicObjectCollection("entryentity"), new ArrayList<>());
        if (null == rows || rows.isEmpty()) {
            refuse(view, args, ResManager.loadKDString("没有可下推的分录。", "SrcContractToOrderValidator_2",
                    "scm-src-formplugin", new Object[0]));
            return null;
        }
        return rows;
    }

    /**
     * 缓存下推的分录id（JSON），供下推回调使用
     */
    protected void cacheSelectRows(IFormView view, DynamicObjectCollection rows) {
        List<Long> entryIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            entryIds.add(row.getLong("id"));
        }
        view.getPageCache().put("selectRows", SerializationUtils.toJsonString(entryIds));
    }

    /**
     * 提示并取消操作
     */
    protected boolean refuse(IFormView view, BeforeDoOperationEventArgs args, String message) {
        view.showTipNotification(message);
        args.setCancel(true);
        return false;
    }
}
