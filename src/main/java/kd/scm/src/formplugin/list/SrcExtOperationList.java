/*
 * Guards and carries out two toolbar actions on the sourcing project list: copying a project and
 * creating a negotiation bill from it. beforeItemClick checks that exactly one project is selected
 * and cancels the click otherwise, so the matching branch in afterDoOperation runs only after that
 * check. On success, either branch opens the new bill in a new main tab in edit mode; on failure
 * it shows the message carried back in the utility's result context.
 */
package kd.scm.src.formplugin.list;

import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.util.SrcNegotiateUtil;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 寻源项目列表界面插件
 */
public class SrcExtOperationList extends AbstractListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Both item keys share the same single-selection check because they fall through to one
		// case block.
		String opKey = evt.getItemKey();
		switch(opKey) {
			case "copyproject":
			case "negotiate":{
	            Set<Long> billIds = ListSelectUtils.getListSelectPrimaryKeys(this.getView());
				// A null selection, no rows, or several rows all fail. For example, three selected
				// rows show the tip and cancel the click.
				if(null == billIds || billIds.size() != 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择一个寻源项目进行处理。", "SrcExtOperationList_0", "scm-src-formplugin", new Object[0]));
					evt.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        ExtPluginContext context = null;
        switch (opKey) {
	        case "copyproject": {
	        	// The copy utility reports success, the new object and any message through the
	        	// returned context.
	        	context = SrcProjectUtil.copyProject(ListSelectUtils.selectOne(this.getView()));
	            if(context.isSucced()) {
	            	OpenFormUtils.openBillPage(this.getView(), 
	            			"src_project", 
	            			SrmCommonUtil.getPkValue(context.getTargetObj()), 
	            			BillOperationStatus.EDIT, 
	            			ShowType.MainNewTabPage, null,null);
	            	// Refreshes the list so the copied project shows up next to the source
	            	// project.
	            	this.getView().invokeOperation("refresh");
	            } else {
	                // Uses the context's message when it has one, and a localized default text
	                // otherwise.
	                this.getView().showTipNotification(
	                		null == context.getMessage() ? ResManager.loadKDString("寻源项目复制失败。", "SrcExtOperationList_1", "scm-src-formplugin", new Object[0]) : context.getMessage().toString());
	            }
	        	break;
	        }
	        case "negotiate": {
	        	context = SrcNegotiateUtil.createNegBill(ListSelectUtils.selectOne(this.getView()),null);
	        	if(context.isSucced()) {
	        		// The negotiation bill is opened by the bill id held in the context, while the
	        		// copy branch takes the primary key of the target object.
	        		OpenFormUtils.openBillPage(this.getView(),
	        				"src_negotiatebill", 
	        				context.getBillId(), 
	        				BillOperationStatus.EDIT, 
	        				ShowType.MainNewTabPage,null, null);
	        	} else {
	        		this.getView().showTipNotification(context.getMessage().toString());
	        	}
	        	break;
	        }
	        default:
	        	break;
        }
	}
}
