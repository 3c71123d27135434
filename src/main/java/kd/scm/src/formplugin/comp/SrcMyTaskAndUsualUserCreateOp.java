/*
 * Runs after the save, submit or audit transaction and, for each saved entity, updates "my task"
 * records and frequently used users according to the entity type. Project-manager and reference
 * bills add to the usual-user list, and reference bills also create a reference task. Bid-open,
 * aptitude and evaluation configs register scorers and may create scorer tasks. Project bills
 * create a member task. Each task is built in a SrcMyTaskContext that carries the bill, the
 * project id and a component key, and is then handed to SrcMyTaskFacade.
 */
package kd.scm.src.formplugin.comp;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcUsualUserUtils;

/**
 * @Description 设置我的任务和常用专家、采购负责人
 */
public class SrcMyTaskAndUsualUserCreateOp extends AbstractOperationServicePlugIn {
    @Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		super.endOperationTransaction(args);
		Set<String> opKeys = new HashSet(4);
		opKeys.add("save");
		opKeys.add("submit");
		opKeys.add("audit");
		// Any other operation key leaves the plugin without touching tasks or usual users.
		if (!opKeys.contains(args.getOperationKey())) {
			return;
		}
		DynamicObject[] billObjs = args.getDataEntities();
		// The entity type is read once from the first entity and applied to every entity in the
		// batch.
		String entityName = billObjs[0].getDataEntityType().getName();
		for (DynamicObject billObj : billObjs) {
			switch (entityName) {
				case "src_project_man":
					//常用负责人维护
					SrcUsualUserUtils.addToUsualUser(billObj);
					break;
				case "src_project_reference":
					//我的任务负责人线下打分
					createMyTaskByReference(billObj);
					SrcUsualUserUtils.addToUsualUser(billObj);
					break;
				case "src_bidopen_config":
					createMyTaskByScorer(billObj.getDynamicObject("projectf7"), billObj);
					SrcUsualUserUtils.addToUsualScorer(billObj);
					break;
				case "src_aptitudeconfig":
				case "src_aptitudeconfig2":
					// For aptitude configs, scorer tasks are skipped when SrcAptitudeUtils reports
					// every aptitude of the linked project as exempt, but the scorers are still
					// added to the usual list.
					if(!SrcAptitudeUtils.isAllExemptApt(SrmCommonUtil.getPkValue(billObj.getDynamicObject("projectf7")))) {
						createMyTaskByScorer(billObj.getDynamicObject("projectf7"), billObj);
					}
					SrcUsualUserUtils.addToUsualScorer(billObj);
					break;
				case "src_evaluateconfig":
					// Evaluation configs pass the project object as both the project and the task
					// object, so the task is tied to the project rather than the config bill.
					createMyTaskByScorer(billObj.getDynamicObject("projectf7"), billObj.getDynamicObject("projectf7"));
					SrcUsualUserUtils.addToUsualScorer(billObj);
					break;
				case "src_project":
					//修改项目负责人增加创建项目负责人我的任务
					createMyTaskByMember(billObj);
					break;
				default:
					//默认为空不作处理
			}
		}
	}

    private void createMyTaskByScorer(DynamicObject projectObj, DynamicObject billObj) {
        // The method stops only when both arguments are null; a null project with a bill still
        // creates a task, just without a project id.
        if (null == projectObj && null == billObj) {
            return;
        }
        if (!SrcMyTaskFacade.isCreateMyTaskOfflineScore(projectObj, billObj)) {
            return;
        }
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setMyTaskObj(billObj);
        if (null != projectObj) {
            context.setProjectId(PdsCommonUtils.object2Long(projectObj.getPkValue()));
        }
        // Scorer tasks reuse the reference component key, as offline scoring does.
        context.setCompkey("src_project_reference");
        SrcMyTaskFacade.createMyTaskByScorer(context);
    }

    private void createMyTaskByReference(DynamicObject billObj) {
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setMyTaskObj(billObj);
        context.setProjectId(PdsCommonUtils.object2Long(billObj.getDynamicObject("projectf7").getPkValue()));
        context.setCompkey("src_project_reference");
        SrcMyTaskFacade.createMyTaskByReference(context);
    }

    private void createMyTaskByMember(DynamicObject billObj) {
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setMyTaskObj(billObj);
        // The bill here is the project itself, so its own primary key serves as the project id.
        context.setProjectId(PdsCommonUtils.object2Long(billObj.getPkValue()));
        context.setCompkey("src_project_man");
        SrcMyTaskFacade.createMyTaskByMember(context);
    }


}
