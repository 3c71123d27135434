/*
 * Once the form's data is bound, fills the "attachmentpanel" control with attachments from audited
 * records of the same purchase project, but only when the project's open status is set and is
 * neither the not-opened nor the negotiate value.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enums.BidOpenStatusEnums;

public class SrcQuoteBillAttachEdit extends AbstractFormPlugin {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		setQuoteBillAttachment();
	}

	/**
	 * 应标文件附件-加载本采购项目
	 */
	private void setQuoteBillAttachment() {
		String openstatus = getModel().getDataEntity().getString("projectf7.openstatus");
		// A null status skips loading just as the not-opened and negotiate states do, leaving the
		// panel as it was bound.
		if(null == openstatus 
				|| openstatus.equals(BidOpenStatusEnums.NOOPEN.getValue())
				|| openstatus.equals(BidOpenStatusEnums.NEGOTIATE.getValue())) {
			return;
		}
		long projectId = getModel().getDataEntity().getLong("projectf7.id");
		
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		
		AttachmentUtils.setQuoteBillAttachment(this.getView(), qfilter, "attachmentpanel", "attachmentpanel");
	}

}
