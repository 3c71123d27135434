/*
 * Limits the package F7 on a bid document list to packages of the current project, but only when
 * the parent view passes PdsCommonUtils.isValidBillType.
 */
package kd.scm.src.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 标书文件清单：按项目过滤分包
 */
public class SrcBidDocFilterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		BasedataEdit basedataEdit = this.getView().getControl("package");
		// Layouts without a package field get no listener.
		if (null != basedataEdit) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		
		IFormView parentView = getView().getParentView();
		if (!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		
		// The project id comes from the component view rather than from this form's own fields,
		// and the list filter is set to that project.
		long projectId = PdsCommonUtils.getProjectIdByCompView(this.getView());
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		QFilter qFilter = new QFilter("project", QCP.equals, projectId);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}
	
}
