/*
 * Blocks the operation while the project has a project-change bill in submitted status. It does
 * this by looking in src_bidchange for a bill with this project, template SYS119 and the submit
 * status. If one exists, the context is marked failed with a message.
 */
package kd.scm.src.formplugin.negotiate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 当前寻源项目存在提交中的寻源项目变更单时，不允许进行此操作。
 *
 */
public class SrcNegotiateVerifyProjectInfoChanging implements IExtPluginHandler, ISrcNegotiateVerify {

    private static final long serialVersionUID = 1L;
    
    /**
     * The template number separates project-info change bills from other bills kept in
     * src_bidchange.
     */
    private static final String SRC_PROJECTINFO_CHG_TPL_NUMBER = "SYS119";// 寻源项目变更单模板编号

	@Override
	public void process(ExtPluginContext context) {
		verifyProjectInfoChanging(context);
	}

	/**
	 * 判断当前寻源项目是否存在处于提交中的寻源变更单
	 * 
	 * @param context
	 */
	protected void verifyProjectInfoChanging(ExtPluginContext context) {
		long projectId = context.getProjectId();
		
		QFilter filter = new QFilter("project", "=", projectId);// 项目
		filter.and("template.number", "=", SRC_PROJECTINFO_CHG_TPL_NUMBER);// 寻源项目变更的单据模板
		filter.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());// 提交中
		// Only existence matters, so a single row with just its id is fetched.
		DynamicObject chgObj = QueryServiceHelper.queryOne("src_bidchange", "id", filter.toArray());
		if (null != chgObj) {
			// 存在提交中的议价管控方案变更，不允许进行此操作。
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString(
					"存在提交中的议价管控方案变更，不允许进行此操作。", "SrcNegotiateVerifyProjectInfoChanging_0", "scm-src-formplugin", new Object[0]));
		}
	}
}
