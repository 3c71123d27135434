/*
 * Limits the packages a scorer can see. This applies only when the view's manage type is "2" and
 * the current user, as bidder or agent, has none of the listed business roles on the project. In
 * that case the context gets a package filter and package ids taken from the scoring tasks
 * assigned to the user. Otherwise the context is left unchanged.
 */
package kd.scm.src.formplugin.compext;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * 评标专家查看包文件扩展插件
 */
public class SrcScorerPackageDocFilter implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		getScorerPackagesFilter(context);
	}

	/**
	 * Stops early for other manage types and for users with one of the excluded roles, so those
	 * users keep an unrestricted package view.
	 */
	public void getScorerPackagesFilter(ExtPluginContext context) {

		// 专家评委 限制包范围
		if (!"2".equals(SrcComponentUtil.getManagetype(context.getView()))) {
			return;
		}
		// 角色排除
		Set<String> bizRoles = PdsCommonUtils.buildSet("SYS001", "SYS019", "SYS020", "SYS017");
		QFilter mytaskFilter = new QFilter("project", "=", context.getProjectId());
		// The role check counts the user either as the member itself or as its agent.
		mytaskFilter.and(new QFilter("bidder", "=", RequestContext.get().getCurrUserId())
				.or("agent", "=", RequestContext.get().getCurrUserId()));
		mytaskFilter.and("bizrole.number", "in", bizRoles);
		if (QueryServiceHelper.exists("src_memberclarify", mytaskFilter.toArray())) {
			return;
		}
		getPackagesFilter(context);
	}

	public void getPackagesFilter(ExtPluginContext context) {
		// Tasks count when the user is scorer or agent and the task's business status is not "E".
		QFilter qFilter = new QFilter("billid.project", "=", context.getProjectId());
		QFilter scorerFilter = new QFilter("scorer", "=", RequestContext.get().getCurrUserId());
		scorerFilter.or("agent", "=", RequestContext.get().getCurrUserId());
		qFilter.and(scorerFilter);
		qFilter.and("billid.bizstatus", "!=", "E");
		DynamicObjectCollection rows = QueryServiceHelper.query("src_scoretask_scorerf7",
				"package.id", new QFilter[] { qFilter });
		// With no matching tasks, no filter is set, so the context stays unrestricted.
		if (rows.size() == 0) {
			return;
		}
		Set<Long> packageIds = rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
		// The same package ids are stored as a query filter and as a plain set for later consumers
		// of the context.
		context.setQfilters(new QFilter("package", "in", packageIds));
		context.setPackageIds(packageIds);
	}
}
