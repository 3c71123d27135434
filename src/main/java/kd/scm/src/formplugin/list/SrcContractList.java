/*
 * Contract list plugin. It filters the list by the extended filter configured in pds_extfilter,
 * validates before the push operation, and adjusts toolbar visibility after data binding. For
 * push, the selected contracts are loaded and placed, with an isList flag, in an ExtPluginContext.
 * Every extension handler registered as SrcContractToXHContractValidator then processes that
 * context, and any message left in it cancels the push and is shown as a tip.
 */
package kd.scm.src.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * 寻源合同列表插件类
 *
 */
public class SrcContractList  extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		BillList billList=(BillList) e.getSource();
		// 获取业务单据formid
		String entityKey = billList.getBillFormId();
		// 获取引入过滤属性
		QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", entityKey, this.getView(), null);
		e.getCustomQFilters().add(qfilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String key = ((AbstractOperate) evt.getSource()).getOperateKey();
		// Only push is validated, and every other operation proceeds unchanged.
		if ("push".equals(key)) {
			ExtPluginContext context = new ExtPluginContext();
			context.setBeforeDoOperationEventArgs(evt);
			context.setView(this.getView());
			ListSelectedRowCollection selectCols = evt.getListSelectedData();
			Object[] ids = selectCols.getPrimaryKeyValues();
			// This new src_contract object is used only to obtain the entity type needed to load
			// the selected ids.
			DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("src_contract");
			DynamicObject[] objs = BusinessDataServiceHelper.load(ids, contract.getDynamicObjectType());
			Map<Object, Object> paramMap = new HashMap<Object, Object>(1);
			paramMap.put("isList", Boolean.TRUE);
			paramMap.put("contractobjs", objs);
			context.setParamMap(paramMap);
			List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance()
					.getExtPluginInstances("SrcContractToXHContractValidator");
			for (IExtPluginHandler handler : handlers) {
				handler.process(context);
			}
			// The message is checked only after every handler has run. A null or empty message
			// lets push continue.
			if (null != context.getMessage() && context.getMessage().length() > 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(context.getMessage().toString());
				return;
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Generation visibility is left to SrcContractUtils. The document-relationship item is
		// hidden whenever ApiConfigUtil.hasCQScmConfig() returns false.
		SrcContractUtils.setGenerateVisible(getView());
		if(!ApiConfigUtil.hasCQScmConfig()){
			this.getView().setVisible(false, new String[] { "viewbillrelation" });// 单据关系
		}
	}

}
