package kd.scm.src.formplugin.ext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 采购合同下推EAS采购合同：选择转换规则
 * <p>
 * Opens the conversion-rule picker (pbd_common_botp, modal) after a contract's push to an EAS
 * purchase contract ("toeascontract") succeeded: source and target are purchase contracts, and the
 * picker gets the contract's id and the ids of the pushed entries. The picker's answer comes back to the
 * plug-in under "botpList". Without the EAS integration nothing opens.
 */
public class SrcContractToContractBotp {

    public void openBotp(IFormPlugin plugin, IFormView view) {
        if (!ApiConfigUtil.hasEASScmConfig()) {
            return;
        }
        String contractName = ResManager.loadKDString("采购合同", "SrcContractToContractBotp_0", "scm-src-formplugin",
                new Object[0]);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("pbd_common_botp");
        formShowParameter.setCustomParam("sourceentity", "contract");
        formShowParameter.setCustomParam("targetentity", "contract");
        formShowParameter.setCustomParam("sourceentityname", contractName);
        formShowParameter.setCustomParam("targetentityname", contractName);
        formShowParameter.setCustomParam("customParams", getBillIdInfo(view));
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "botpList"));
        view.showForm(formShowParameter);
    }

    /**
     * 下推所需的合同id及分录id：校验时缓存的下推分录（selectRows），没有时为全部分录
     */
    public Map<String, Object> getBillIdInfo(IFormView view) {
        DynamicObject billObj = view.getModel().getDataEntity(true);
        Set<String> billIdSet = new HashSet<>(1);
        billIdSet.add(String.valueOf(billObj.getPkValue()));
        Set<String> entryIdSet = new HashSet<>();
        String selectRows = view.getPageCache().get("selectRows");
        if (StringUtils.isNotBlank(selectRows)) {
            for (Object entryId : SerializationUtils.fromJsonString(selectRows, List.class)) {
                entryIdSet.add(String.valueOf(entryId));
            }
        } else {
            for (DynamicObject entry : billObj.getDynamicObjectCollection("entryentity")) {
                entryIdSet.add(String.valueOf(entry.getPkValue()));
            }
        }
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("billId", billIdSet);
        dataMap.put("entryId", entryIdSet);
        return dataMap;
    }
}
