package kd.scm.src.formplugin.ext;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 采购合同下推星空采购订单：转换规则选择后的回调
 * <p>
 * Takes the answer of the conversion-rule picker ("botpList") on the plug-in's page and hands it,
 * with the contract and its pushed entries, to the XK integration flow, as
 * {@link SrcContractToXkOrderCloseCallBack} does for the page.
 */
public class SrcContractToOrderCloseCallBack extends SrcContractToXkOrderCloseCallBack {

    private static final long serialVersionUID = 1L;

    /**
     * 转换规则选择后的回调
     *
     * @param plugin the plug-in whose page opened the picker
     * @param evet   the closing of the picker
     */
    public void callBack(AbstractFormPlugin plugin, ClosedCallBackEvent evet) {
        if (null == plugin) {
            return;
        }
        callBack(plugin.getView(), evet);
    }
}
