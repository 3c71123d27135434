/*
 * Handles the toolbar and row operations of the "my tasks" list. beforeDoOperation lets refresh,
 * close, modify and setscorestatus run as usual. It cancels every other operation and sends it
 * either to a verify method or to a related list page. Verification is done by SrcMyTaskFacade
 * through a shared SrcMyTaskContext. For signin, terminate and notify, the verified handle ids go
 * into the page cache as JSON, under the same key as the confirm callback id. confirmCallBack
 * later reads them back and runs the matching handle method. Clarify and entrust open modal pages
 * whose close callback refreshes the list. packageData hides row buttons that are not among the
 * row's pending tasks.
 */
package kd.scm.src.formplugin.list;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * 我的待办处理
 */
public class SrcMyTaskHandler extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The operation key is read from the operate object that raised the event.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        //原操作继续执行
        if (opKey.equals("refresh") || opKey.equals("close") || opKey.equals("modify")  || opKey.equals("setscorestatus")) { 
        	// These keys keep their platform behavior. setscorestatus is finished afterwards in
        	// afterDoOperation.
        	return;
        }
        // 原操作取消执行
        evt.setCancel(true);
        // 选中数据ID集合
        Set<Long> selectIds = ListSelectUtils
                .getListSelectPrimaryKeys(this.getView());
        // The context carries the view and the selected ids into the facade's verify calls, which
        // write the verify result, the message and the handle ids back onto it.
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setCurrView(this.getView());
        context.setSelectIds(selectIds);
        // 处理
        switch (opKey) {
            // 澄清
            case "clarify":
            	this.clarifyVerify(context);
                break;
            // 签到
            case "signin":
            	this.signinVerify(context);
                break;
            // 评分
            case "handle":
            	this.scoreVerify(context);
                break;
            // 委托
            case "entrust":
            	this.entrustVerify(context);
            	break;
            // 终止
            case "terminate":
            	this.terminateVerify(context);
            	break;
            // 重置角色
            case "reupdate":
            	this.reUpdateUsers(context);
            	break;
            // 项目加密情况
            case "encrypt":
            	// With a row selected, the detail list is limited to the project of the first
            	// selected row through getProjectQFilter. With nothing selected, no filter is
            	// applied.
            	OpenFormUtils.openListPage(this.getView(), "pds_encryptdetail", ShowType.MainNewTabPage, 
                	null, evt.getListSelectedData().isEmpty() ? null : this.getProjectQFilter(evt.getListSelectedData().get(0).getPrimaryKeyValue()), null);
            	break;
            // 完成加密任务
            case "encrypttask":
            	OpenFormUtils.openListPage(this.getView(), "pds_encryptdetail", ShowType.MainNewTabPage, 
                	null, null, null);
            	break;
            // 项目开标情况
            case "bidopen":
            	OpenFormUtils.openListPage(this.getView(), "pds_bidopendetail", ShowType.MainNewTabPage, 
                	null, evt.getListSelectedData().isEmpty() ? null : this.getProjectQFilter(evt.getListSelectedData().get(0).getPrimaryKeyValue()), null);
            	break;
            // 完成开标任务
            case "bidopentask":
            	OpenFormUtils.openListPage(this.getView(), "pds_bidopendetail", ShowType.MainNewTabPage, 
                	null, null, null);
            	break;
            // 完成供方解密任务
            case "supencrypttask":
            	OpenFormUtils.openListPage(this.getView(), "pds_supencryptdetail", ShowType.MainNewTabPage, 
                	null, null, null);
            	break;
            case "scoreanalyse":
            	// A null base type is only used when no task rows are selected.
            	this.openScoreAnalyse(null);
            	break;
            case "aptitudeanalyse":
            	this.openScoreAnalyse("4");
            	break;
            case "aptitudeanalyse2":
            	this.openScoreAnalyse("7");
            	break;
            case "notify":
            	//领标通知
            	this.notifyVerify(context);
            	break;
            default:
                break;
        }
    }

	/**
	 * With selected task rows, passes their business type set and project ids to the analysis
	 * list. Otherwise it passes only the given baseType, which can be null, and no project ids.
	 */
	private void openScoreAnalyse(String baseType) {
    	Map<String, Object> paramMap = new HashMap<>(4); 
    	DynamicObject[] mytaskObjs =SrcMyTaskFacade.getSelectMytaskObjs(this.getView());
        if(null != mytaskObjs && mytaskObjs.length > 0) {
        	Set<String> baseTypeSet = SrcMyTaskFacade.getSelectBizTypeSet(mytaskObjs);
        	Set<Long> projectIdSet = SrcMyTaskFacade.getSelectProjectIds(mytaskObjs);
            paramMap.put("basetype", baseTypeSet);
            paramMap.put("projectids", projectIdSet);
        } else {
        	paramMap.put("basetype", baseType);
        }
        // The parameter map goes to the opened list as custom parameters, and no filter is set
        // here.
        OpenFormUtils.openListPage(this.getView(), "src_scoreanalyse", ShowType.MainNewTabPage,
        		paramMap, null, null);
	}

    /**
     * 按待办任务设置每一行操作按钮的显隐性。
     */
	@Override
	public void packageData(PackageDataEvent e) {
		// Only the operation column keyed taskhandleop is adjusted; other columns pass straight to
		// super.
		if(e.getSource() instanceof ListOperationColumnDesc 
				&& ("taskhandleop").equals(((ListOperationColumnDesc)e.getSource()).getKey())) {
			Set<String> todoTaskSet = SrcMyTaskFacade.getTodoTaskSet(e.getRowData());
			List<OperationColItem> operationColItems =  (List<OperationColItem>)e.getFormatValue();
			for(OperationColItem operationColItem : operationColItems) {
				// Buttons that are already hidden stay hidden. A visible button stays visible only
				// when its operation key is in the row's pending task set, and a null set hides
				// all of them.
				if(operationColItem.isVisible()) {
					if(null != todoTaskSet && todoTaskSet.contains(operationColItem.getOperationKey())) {
						operationColItem.setVisible(true);
						continue;
					}
					operationColItem.setVisible(false);
				}
			}
		}
		super.packageData(e);
	}

    // 关闭callback
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // These ids match the CloseCallBack action ids set in clarifyVerify and entrustVerify.
        // Refreshing shows the changed task state after the modal page closes.
        switch (key) {
            case "clarify":
            case "entrust":
                this.getView().invokeOperation("refresh");
                break;
        }

    }


    // 确认callback
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Cancel ends here. The cached ids stay in place but are not used.
        if (MessageBoxResult.Cancel.getValue() == evt.getResult().getValue()) {
            return;
        }
        String key = evt.getCallBackId();
        // Callback ids equal both the ConfirmCallBackListener ids and the page cache keys written
        // by the verify methods.
        switch (key) {
            case "signin":
            	this.signinHandle();
                break;
            case "terminate":
            	this.terminateHandle();
            	break;
            //领标通知
            case "notify":
            	this.notifyHandle();
            	break;
        }

    }
    /**
     * 澄清校验
     * @param context
     */
    protected void clarifyVerify(SrcMyTaskContext context) {
    	// 校验
        SrcMyTaskFacade.clarifyVerify(context);
        if (context.isVerifyOk()) {
            Map<String, Object> handleIdMap = new HashMap<>(1);
            // The modal page receives the verified handle ids under the parameter name "id".
            handleIdMap.put("id", context.getHandleIds());
            OpenFormUtils.openDynamicPage(this.getView(), "pds_benefitclarify",
                    ShowType.Modal, handleIdMap, new CloseCallBack(
                            this, "clarify"));
        } else {
        	this.getView().showMessage(context.getVerifyMessage());
        }
	}
    /**
     * 委托校验
     * @param context
     */
    protected void entrustVerify(SrcMyTaskContext context) {
    	// 校验
        SrcMyTaskFacade.entrustVerify(context);
        if (context.isVerifyOk()) {
            Map<String, Object> handleIdMap = new HashMap<>(1);
            handleIdMap.put("id", context.getHandleIds());
            OpenFormUtils.openDynamicPage(this.getView(), "pds_entrust",
                    ShowType.Modal, handleIdMap, new CloseCallBack(
                            this, "entrust"));
        } else {
        	this.getView().showMessage(context.getVerifyMessage());
        }
	}

	/**
     * 评分校验
     * @param context
     */
    protected void scoreVerify(SrcMyTaskContext context) {
    	// 校验
        SrcMyTaskFacade.scoreVerify(context);
        if (context.isVerifyOk()) {
        	// Scoring is handled directly after a successful check, with no confirm dialog.
        	SrcMyTaskFacade.scoreHandle(context);
        } else {
        	this.getPageCache().put("handle", null);
        	this.getView().showMessage(context.getVerifyMessage());
        }
	}

    /**
     * 签到校验
     * @param context
     */
	protected void signinVerify(SrcMyTaskContext context) {
    	// 校验
        SrcMyTaskFacade.SigninVerify(context);
        if (context.isVerifyOk()) {
            // The ids are stored as a JSON string so that signinHandle can rebuild them after the
            // user confirms. The verify message also serves as the confirmation text.
            this.getPageCache().put("signin", 
            		SerializationUtils.toJsonString(context.getHandleIds()));
            this.getView().showConfirm(
            		context.getVerifyMessage(), MessageBoxOptions.OKCancel,
                    null, new ConfirmCallBackListener("signin"));

        } else {
        	// Clears ids left by an earlier check, so signinHandle finds nothing to process.
        	this.getPageCache().put("signin", null);
        	this.getView().showMessage(context.getVerifyMessage());
        }
	}
	/**
     * 领标通知校验
     * @param context
     */
    protected void notifyVerify(SrcMyTaskContext context) {
    	// 校验
        SrcMyTaskFacade.notifyVerify(context);
        if (context.isVerifyOk()) {
            this.getPageCache().put("notify", 
            		SerializationUtils.toJsonString(context.getHandleIds()));
            this.getView().showConfirm(
            		context.getVerifyMessage(), MessageBoxOptions.OKCancel,
                    null, new ConfirmCallBackListener("notify"));

        } else {
        	this.getPageCache().put("notify", null);
        	this.getView().showMessage(context.getVerifyMessage());
        }
	}
    /**
     * 签到处理
     */
    protected void signinHandle() {
		// A fresh context is built because the verify-time context is not kept between the two
		// calls. Only the cached handle ids are carried over.
		if (this.getPageCache().get("signin") != null) {
			SrcMyTaskContext context = new SrcMyTaskContext();
            Set<Long> handleIds = SerializationUtils.fromJsonString(
            		this.getPageCache().get("signin"), HashSet.class);
            context.setHandleIds(handleIds);
            // The facade fills in the handle message, which is shown before the list refreshes.
            SrcMyTaskFacade.signinHandle(context);
            this.getView().showMessage(context.getHandleMessage());
            this.getView().invokeOperation("refresh");
        }
    }
    /**
     * 领标通知处理
     */
	protected void notifyHandle() {
		// Follows the same cache-then-handle pattern as signinHandle, using the "notify" key.
		if (this.getPageCache().get("notify") != null) {
			SrcMyTaskContext context = new SrcMyTaskContext();
            Set<Long> handleIds = SerializationUtils.fromJsonString(
            		this.getPageCache().get("notify"), HashSet.class);
            context.setHandleIds(handleIds);
            SrcMyTaskFacade.notifyHandle(context);
            this.getView().showMessage(context.getHandleMessage());
            this.getView().invokeOperation("refresh");
        }
	}
	
    /**
     * 终止校验
     * @param context
     */
	protected void terminateVerify(SrcMyTaskContext context) {
    	// 校验
        SrcMyTaskFacade.terminateVerify(context);
        if (context.isVerifyOk()) {
            this.getPageCache().put("terminate", 
            		SerializationUtils.toJsonString(context.getHandleIds()));
            this.getView().showConfirm(
            		context.getVerifyMessage(), MessageBoxOptions.OKCancel,
                    null, new ConfirmCallBackListener("terminate"));

        } else {
        	this.getPageCache().put("terminate", null);
        	this.getView().showMessage(context.getVerifyMessage());
        }
	}
    /**
     * 终止处理
     */
    protected void terminateHandle() {
		// Follows the same cache-then-handle pattern as signinHandle, using the "terminate" key.
		if (this.getPageCache().get("terminate") != null) {
			SrcMyTaskContext context = new SrcMyTaskContext();
            Set<Long> handleIds = SerializationUtils.fromJsonString(
            		this.getPageCache().get("terminate"), HashSet.class);
            context.setHandleIds(handleIds);
            SrcMyTaskFacade.terminateHandle(context);
            this.getView().showMessage(context.getHandleMessage());
            this.getView().invokeOperation("refresh");
        }
    }
    /**
     * 重置角色人员
     */
    protected void reUpdateUsers(SrcMyTaskContext context) {
		// At least one selected row is needed, and the selected ids are used as handle ids.
		if (context.getSelectIds() != null && context.getSelectIds().size() != 0 ) {
			DynamicObject[] myTaskObjs = SrcMyTaskFacade.getMyTaskByHandleIds(context.getSelectIds());
			// Groups tasks by project. For example, tasks A and B in project 10 and task C in
			// project 20 lead to setBizRoleUsers(10,[A,B]) and setBizRoleUsers(20,[C]).
			Map<Long, List<DynamicObject>> tasksByProject = Arrays.asList(myTaskObjs).stream()
					.collect(Collectors.groupingBy(e -> e.getLong("project.id")));
			for (Map.Entry<Long, List<DynamicObject>> entry : tasksByProject.entrySet()) {
				DynamicObjectCollection rows = new DynamicObjectCollection();
				rows.addAll(entry.getValue());
				SrcMyTaskFacade.setBizRoleUsers(entry.getKey(), rows);
			}
            // All tasks are saved in one call, after the roles of every project group have been
            // set.
            PdsCommonUtils.saveDynamicObjects(myTaskObjs);
            this.getView().invokeOperation("refresh");
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请至少选择一个任务进行重置。", "SrcMyTaskHandler_0", "scm-src-formplugin", new Object[0]));
		}
    }
    /**
     * 根据条目Id得到项目过滤条件
     * @param entryId
     * @return
     */
	private QFilter getProjectQFilter(Object entryId) {
		// Looks up the src_memberclarify row whose id is the list entry's primary key and reads
		// its project.
		QFilter qFilter = new QFilter("id", "=", PdsCommonUtils.object2Long(entryId));
		DynamicObject row = QueryServiceHelper.queryOne("src_memberclarify", "project.id", qFilter.toArray());
		// When no row is found, projectId stays 0 and the filter becomes project = 0.
		long projectId = 0;
		if(null != row) {
			projectId = row.getLong("project.id");
		}
		return new QFilter("project", "=", projectId);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		switch(opKey) {
			case "setscorestatus":
				this.setScoreStatus();
				break;
			default:
				break;
		}
	}

	private void setScoreStatus() {
		DynamicObject[] mytaskObjs =SrcMyTaskFacade.getSelectMytaskObjs(this.getView());
		if(null != mytaskObjs && mytaskObjs.length > 0) {
			// Ids of 0 or less are skipped, and the sets drop duplicates across the selected
			// tasks.
			Set<Long> projectIdSet = Arrays.asList(mytaskObjs).stream().filter(e -> e.getLong("project.id") > 0)
					.map(e -> e.getLong("project.id")).collect(Collectors.toSet());
			Set<Long> bidderIdSet = Arrays.asList(mytaskObjs).stream().filter(e -> e.getLong("bidder.id") > 0)
					.map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());
			Set<Long> agentIdSet = Arrays.asList(mytaskObjs).stream().filter(e -> e.getLong("agent.id") > 0)
					.map(e -> e.getLong("agent.id")).collect(Collectors.toSet());
			// Agent ids are merged into the bidder set, so one call updates both.
			bidderIdSet.addAll(agentIdSet);
			SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, null, bidderIdSet, null);
			this.getView().invokeOperation("refresh");
		}
	}
}
