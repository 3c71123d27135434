package kd.scm.src.formplugin.ext;

import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * Delegates the purchase-info check for the contracts' materials to SrcContractUtils. It uses the
 * list variant when isList is a Boolean true, and otherwise the edit-form variant, which also
 * receives the view's model. The form branch needs a non-null view.
 */
public class SrcContractToPriceListValidator implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		Map<Object, Object> paramMap = context.getParamMap();
		Object isList = paramMap.get("isList");
		if(null!=isList&&isList instanceof Boolean&&(boolean)isList) {
			SrcContractUtils.isExistsMaterialPurchaseInfoByList(context.getView(), context.getBeforeDoOperationEventArgs());
		}else {
			SrcContractUtils.isExistsMaterialPurchaseInfoByEdit(context.getView().getModel(),context.getView(), context.getBeforeDoOperationEventArgs());
		}
	}

}
