package kd.scm.src.formplugin.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 采购合同下推EAS采购订单：转换规则选择后的回调
 * <p>
 * Takes the answer of the conversion-rule picker ("botpList") on a contract page and hands it to
 * the EAS integration flow together with the contract id and the pushed entry ids (kept as JSON in
 * the page cache under "selectRows" by the push's validator). The flow's errors of the page's
 * entries are shown in one error notification, else the success message; the page is refreshed
 * either way. A picker closed without an answer does nothing.
 */
public class SrcContractToEasOrderCloseCallBack implements IExtendPlugin {

    private static final long serialVersionUID = 1L;

    /**
     * 转换规则选择后的回调
     *
     * @param plugin the plug-in whose page opened the picker
     * @param evet   the closing of the picker
     */
    @SuppressWarnings("unchecked")
    public void callBack(AbstractFormPlugin plugin, ClosedCallBackEvent evet) {
        IFormView view = null == plugin ? null : plugin.getView();
        Object returnData = evet.getReturnData();
        if (null == view || !(returnData instanceof Map) || ((Map<String, Object>) returnData).isEmpty()) {
            return;
        }
        List<Object> billIds = new ArrayList<>(1);
        billIds.add(view.getModel().getDataEntity().getPkValue());
        // Positional input of the flow: the picker's answer, the bill ids, the entry ids.
        List<Object> input = new ArrayList<>(3);
        input.add(returnData);
        input.add(billIds);
        input.add(getSelectEntryIds(view));
        try {
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "IscFlowService", "execute", new Object[] {getFlowNumber(), input});
            dealResult(resultMap, view);
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
        }
        view.invokeOperation("refresh");
    }

    /**
     * 集成流程编码
     */
    protected String getFlowNumber() {
        return "KD_SRM_SRC_CONTRACT_TO_ORDER(EAS)";
    }

    /**
     * 下推成功提示
     */
    protected String getSuccessMessage() {
        return ResManager.loadKDString("下推EAS采购订单成功。", "SrcContractToEasOrderCloseCallBack_0", "scm-src-formplugin",
                new Object[0]);
    }

    /**
     * 下推的分录id：页面缓存 selectRows（JSON）
     */
    private List<Long> getSelectEntryIds(IFormView view) {
        List<Long> entryIds = new ArrayList<>();
        String selectRows = view.getPageCache().get("selectRows");
        if (StringUtils.isBlank(selectRows)) {
            return entryIds;
        }
        List<?> ids = SerializationUtils.fromJsonString(selectRows, List.class);
        if (null != ids) {
            for (Object id : ids) {
                entryIds.add(PdsCommonUtils.object2Long(id));
            }
        }
        return entryIds;
    }

    /**
     * 处理流程结果：output.resResultMap 中本页分录的错误信息
     */
    @SuppressWarnings("unchecked")
    protected void dealResult(Map<String, Object> resultMap, IFormView view) {
        StringBuilder errors = new StringBuilder();
        Object output = null == resultMap ? null : resultMap.get("output");
        Object resResultMap = output instanceof Map ? ((Map<String, Object>) output).get("resResultMap") : null;
        if (resResultMap instanceof Map) {
            for (DynamicObject entry : view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")) {
                Object infos = ((Map<String, Object>) resResultMap).get(entry.getString("id"));
                if (infos instanceof Map) {
                    Object error = ((Map<String, Object>) infos).get("error");
                    if (null != error && StringUtils.isNotBlank(error.toString())) {
                        errors.append(error).append("\r\n");
                    }
                }
            }
        }
        if (errors.length() > 0) {
            view.showErrorNotification(errors.toString());
        } else {
            view.showSuccessNotification(getSuccessMessage());
        }
    }
}
