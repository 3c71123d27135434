/*
 * Pushes selected contract lines to a purchase order through an integration flow once a child form
 * closes with data, then reports the outcome. callBack collects header ids and entry ids, from
 * either the list selection or the page cache and the open bill. It packs them with the returned
 * map and calls the flow service. dealResult then reads per-entry errors from the reply. The page
 * cache keys "isList" and "selectRows" must be set before the child form closes, because both
 * methods read them.
 */
package kd.scm.src.formplugin.ext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.ListSelectUtils;

public class SrcContractToXkOrderCloseCallBack implements IExtendPlugin {
	
	private static final Log log = LogFactory.getLog(SrcContractToXkOrderCloseCallBack.class);
	
	@SuppressWarnings({ "unchecked" })
	@Override
	public void callBack(IFormView view, ClosedCallBackEvent evet) {
		
		// A null return or a null view ends the callback with no flow call and no refresh.
		Object returnData = evet.getReturnData();
		if(null != returnData && null != view) {
			Map<String, Object> result = (Map<String, Object>) returnData;
			if(CollectionUtils.isEmpty(result)) {
				return;
			}
			
			// "1" means the call comes from the list page, otherwise from the bill page
			String isList = (String)view.getPageCache().get("isList");
			List<Long> arrayList = new ArrayList<>();
			List<Object> values = new ArrayList<Object>();
			if("1".equals(isList)) {
				Set<Long> idsSet = ListSelectUtils.getListSelectPrimaryKeys(view);
				values.addAll(idsSet);
				Set<Long> entryIdsSet = ListSelectUtils.getListSelectEntryPrimaryKeys(view);
				arrayList.addAll(entryIdsSet);
			} else {
				String selectRows = view.getPageCache().get("selectRows");
				try {
					// If parsing fails, the error is only logged and arrayList stays the empty
					// list created above, so the flow still runs with no entry ids.
					arrayList = (List<Long>)JacksonJsonUtil.fromJSON(selectRows, ArrayList.class);
				} catch (IOException e) {
					log.error("selectRows JacksonJsonUtil format exception" + e.getMessage());
				}
				Object pkValue = view.getModel().getDataEntity().getPkValue();
				values.add(pkValue);
			}
			// The payload is positional: the returned map, then the header ids, then the entry
			// ids.
			List<Object> input = new ArrayList<Object>();
			input.add(result);
			input.add(values);
			input.add(arrayList);
			try {
				Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb",
						"IscFlowService", "execute", new Object[]{"KD_SRM_SRC_CONTRACT_TO_ORDER(XK)", input});
				dealResult(resultMap, view);
			} catch (Exception e) {
				view.showErrorNotification(e.getMessage());
			}
			// Refresh runs whether the flow call succeeded or threw.
			view.invokeOperation("refresh");
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void dealResult(Map<String, Object> resultMap, IFormView view) {
		
		// On the list page no entry errors are read, so the success message is shown once
		// resResultMap exists; a null resultMap also leads to the success message.
		StringBuilder stringBuilder = new StringBuilder();
		if(null != view) {
			if(null != resultMap) {
				LinkedHashMap<String, Object> outputMap = (LinkedHashMap<String, Object>) resultMap
						.get("output");
				if(null == outputMap) {
					// A missing output or resResultMap returns without showing any notification.
					return;
				}
				LinkedHashMap<String, Object> resResultMap = (LinkedHashMap<String, Object>) outputMap.get("resResultMap");
				if(null == resResultMap) {
					return;
				}
				String isList = (String)view.getPageCache().get("isList");
				if(!"1".equals(isList)) {
					DynamicObjectCollection rows = view.getModel().getDataEntity(true)
							.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : rows) {
						LinkedHashMap<String, String> infos = (LinkedHashMap<String, String>) resResultMap
								.get(entry.getString("id"));
						if(null != infos) {
							String error = infos.get("error");
							if(StringUtils.isNotBlank(error)){
								stringBuilder.append(error).append("\r\n");
							}
						}
					}
				}
			}
			if(StringUtils.isNotBlank(stringBuilder.toString())) {
				view.showErrorNotification(stringBuilder.toString());
			} else {
				view.showSuccessNotification(ResManager.loadKDString("下推星空采购订单成功。", "SrcContractToXkOrderCloseCallBack_0", "scm-src-formplugin", new Object[0]));
			}
		}
		
		
	}
}
