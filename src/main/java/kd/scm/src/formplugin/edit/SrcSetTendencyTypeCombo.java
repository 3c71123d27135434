/*
 * Narrows the price-trend combo of a sourcing rule form to the choices the parent bill's source
 * type allows. process only calls setTendencyTypeCombo, which starts from all three options and
 * removes some by source type and, on the two vie forms, by vie type. It then writes the result
 * into "tendency" and, on "src_vie_rule", into "turnstendency2" as well.
 */
package kd.scm.src.formplugin.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class SrcSetTendencyTypeCombo implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		
		setTendencyTypeCombo(context);
		
	}

	public void setTendencyTypeCombo(ExtPluginContext context) {
		IFormView view = context.getView();
		IFormView parentView =view.getParentView();
    	if(!PdsCommonUtils.isValidBillType(parentView)) {
    		return;
    	}
    	Map<String, String> comboItemMap = new HashMap<>(3);
		// Keys 1, 2 and 3 stand for price decrease only, price increase only, and either
		// direction.
		comboItemMap.put("1", ResManager.loadKDString("只允许降价", "SrcSetTendencyTypeCombo_0", "scm-src-formplugin",
				new Object[0]));
		comboItemMap.put("2", ResManager.loadKDString("只允许加价", "SrcSetTendencyTypeCombo_1", "scm-src-formplugin",
				new Object[0]));
		comboItemMap.put("3", ResManager.loadKDString("允许加价或降价", "SrcSetTendencyTypeCombo_2", "scm-src-formplugin",
				new Object[0]));
		String sourceNumber = null;
		// The source type comes from the parent bill when it has a sourcetype property, otherwise
		// from the project found from the bill; with neither, the method returns and the combos
		// keep their existing items.
		if(null != parentView.getModel().getDataEntity().getDataEntityType().getProperties().get("sourcetype")){//如果有货源方式的时候
			sourceNumber = parentView.getModel().getDataEntity().getString("sourcetype.number");
		}else {
			DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(parentView.getModel().getDataEntity());
			if(null != projectObj) {
				sourceNumber = projectObj.getString("sourcetype.number");
			}
		}
		if(null == sourceNumber) {
			return;
		}
		// Other forms keep an empty vie type, so the "B" and "A" exceptions below never apply to
		// them.
		String vietype = "";
		if("src_vie_rule".equals(context.getView().getEntityId()) ||  "src_vie_again".equals(context.getView().getEntityId())){
			vietype =  view.getModel().getDataEntity().getString("vietype");
		}
		// The first matching branch wins: e.g. a vie source with vie type "A" loses option 2 and
		// keeps 1 and 3, while a confirm-price source keeps only option 3.
		if (SourceTypeEnums.getValues(SourceTypeEnums.VIE.getValue()).contains(sourceNumber)
				&&!vietype.equals("B") ) {
			comboItemMap.remove("2");
		}else if(SourceTypeEnums.getValues(SourceTypeEnums.ELECTRONIC_AUCTION.getValue()).contains(sourceNumber)
				&&!vietype.equals("A")){ // 电子竞价
			comboItemMap.remove("1");
		}else if (SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(sourceNumber)) { // 确定价格采购
			comboItemMap.remove("1");
			comboItemMap.remove("2");
		}
		
		ComboEdit tendencyComboEdit =view.getControl("tendency");
		tendencyComboEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));	
		if("src_vie_rule".equals(context.getView().getEntityId())){
			ComboEdit turnstendencyEdit = view.getControl("turnstendency2");
			turnstendencyEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));	
		}
	}
}
