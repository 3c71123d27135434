package kd.scm.src.formplugin.ext;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 采购合同下推采购订单：选择转换规则（星空 / EAS）
 * <p>
 * Opens the conversion-rule picker after a contract's push to a purchase order ("toorder" or
 * "toeasorder") succeeded. It is the XK picker of {@link SrcContractToXkOrderBotp}, opened for the
 * XK integration when that is configured, otherwise for the EAS integration; the picker's answer
 * comes back to the plug-in under "botpList", where the XK or the EAS callback takes it on in the
 * same order. Without either integration nothing opens.
 */
public class SrcContractToOrderBotp extends SrcContractToXkOrderBotp {

    @Override
    public void openBotp(IFormPlugin plugin, IFormView view) {
        if (ApiConfigUtil.hasXKScmConfig()) {
            super.openBotp(plugin, view);
        } else if (ApiConfigUtil.hasEASScmConfig()) {
            openBotpListPage("request", "order", plugin, view);
        }
    }
}
