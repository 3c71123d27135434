/*
 * Base list plugin for sourcing bills. It adds the template filter for the current bill form and
 * turns clicks on the business-node column into opening the current node form for the clicked row.
 * It also shows a success message passed in by the caller once the list's data is created.
 */
package kd.scm.src.formplugin.list;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcProjectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 寻源单据列表的过滤及业务节点超链接处理
 */
public class SrcBidbillCompTplList extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		BillList billList=(BillList) e.getSource();
		String entityKey = billList.getBillFormId();
		QFilter filter = SrcBidCompTplUtil.getBillListFilter(entityKey);
		e.getCustomQFilters().add(filter);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs hyperClick) {
		super.billListHyperLinkClick(hyperClick);
		String fieldName = hyperClick.getFieldName();
		// Either field name triggers this branch. Cancelling the click after the node form opens
		// stops the platform's default hyperlink handling from also running.
		if ("currentnodename".equals(fieldName) || "currentnode_name".equals(fieldName)) {// 业务节点
			IFormView view = this.getView();
			BillList list = (BillList) this.getView().getControl("billlistap");
			Object primaryKey = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			SrcProjectUtil.showCurrentNodeForm(view, primaryKey);
			hyperClick.setCancel(true);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The message is an optional custom parameter. When it is null or blank nothing is shown,
		// and otherwise it appears with a duration value of 5000.
		String message = (String) showParameter.getCustomParam("message");
		if(StringUtils.isNotBlank(message)){
			this.getView().showSuccessNotification(message, 5000);
		}
	}
}
