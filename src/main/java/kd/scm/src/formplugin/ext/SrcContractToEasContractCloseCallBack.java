package kd.scm.src.formplugin.ext;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采购合同下推EAS采购合同：转换规则选择后的回调
 * <p>
 * As {@link SrcContractToEasOrderCloseCallBack}, for the push of a contract to an EAS purchase
 * contract ("toeascontract"): the picker's answer, the contract id and the pushed entry ids go to
 * the EAS contract integration flow.
 */
public class SrcContractToEasContractCloseCallBack extends SrcContractToEasOrderCloseCallBack {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getFlowNumber() {
        return "KD_SRM_SRC_CONTRACT_TO_CONTRACT(EAS)";
    }

    @Override
    protected String getSuccessMessage() {
        return ResManager.loadKDString("下推EAS采购合同成功。", "SrcContractToEasContractCloseCallBack_0",
                "scm-src-formplugin", new Object[0]);
    }
}
