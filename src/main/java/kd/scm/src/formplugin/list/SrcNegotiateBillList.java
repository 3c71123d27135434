/*
 * Limits the negotiation bill list to bills that have a project and that pass the project member
 * filter. On delete, it caches the selected bill's project id in the page cache before the delete
 * runs. Once the delete is done, it reads the id back and recalculates the project's open status.
 */
package kd.scm.src.formplugin.list;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcProjectMemberUtil;

/**
 * 谈判单列表页
 */
public class SrcNegotiateBillList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        // project.id > 0 leaves out bills without a project. The member utility adds its
        // conditions to this same filter object.
        QFilter projectMemberFilter = new QFilter("project.id", ">", 0L);
        //添加项目成员过滤条件
        SrcProjectMemberUtil.addNegotiateBillMemberFilter(projectMemberFilter);
        qFilterList.add(projectMemberFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
		case "delete":
			// The project id is read before the delete runs, while the bill can still be read.
			long projectId = ListSelectUtils.selectOne(this.getView(), "src_negotiatebill", "project.id");
			if(projectId > 0) {
				// Only a positive project id is cached, and afterDoOperation reads it under the
				// same "projectid" key.
				this.getView().getPageCache().put("projectid", String.valueOf(projectId));
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "delete":
			long projectId = PdsCommonUtils.object2Long(this.getView().getPageCache().get("projectid"));
			// Open status is recalculated only when a positive project id is read back from the
			// cache.
			if(projectId > 0) {
				SrcBidOpenFacade.setProjectOpenStatus(projectId);
			}
			break;
		}
	}
}
