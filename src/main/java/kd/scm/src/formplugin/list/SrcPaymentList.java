/*
 * Shows payment bills that belong to a project, and sets each row's button visibility from its pay
 * status through FeeManageUtils. The six payment operations are cancelled at the platform level
 * and go through paymentHandle instead. paymentHandle requires exactly one selected payment, loads
 * it and checks its pay status, then opens the handling page for that operation.
 */
package kd.scm.src.formplugin.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.feemanage.FeeManageUtils;

/**
 * 支付单列表界面插件
 */
public class SrcPaymentList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // project.id > 0 leaves out payments without a project.
        QFilter qFilter = new QFilter("project.id", ">", 0L);
        qFilters.add(qFilter);
	}

	/**
	 * 按支付状态设置每一行操作按钮的显隐性。
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		if (e.getSource() instanceof ListOperationColumnDesc
				&& ("taskhandleop").equals(((ListOperationColumnDesc) e.getSource()).getKey())) {
			List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
			for (OperationColItem operationColItem : operationColItems) {
				// Only buttons that are already visible are checked again. The result depends on
				// the button's operation key and the row's paystatus value.
				if (operationColItem.isVisible()) {
					boolean isVisible = FeeManageUtils.isButtonVisible(operationColItem.getOperationKey(),
							e.getRowData().getString("paystatus"));
					operationColItem.setVisible(isVisible);
				}
			}
		}
		super.packageData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
		case "confirm":// 确认
		case "reject":// 驳回
		case "exempt":// 免除
		case "return": // 退回
		case "transfer": // 转账
		case "carryover": // 结转
			// The platform operation is cancelled after paymentHandle, so only the path opened
			// there handles the payment.
			this.paymentHandle(opKey);
			// 取消继续事件的执行
			args.setCancel(true);
        }
	}
	
	/**
	 * 支付单款项处理
	 * 
	 * @param opKey
	 */
	private void paymentHandle(String opKey) {
		// The selection is read from the list control keyed billlistap.
		BillList list = ((BillList) (this.getView().getControl("billlistap")));
		// 获取支付单据主键ID
		Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
		// Exactly one row is required. For example, two selected rows show the tip and stop here.
		if (objects == null || objects.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("每次只能处理一笔业务，请选择一笔业务。", "SrcPaymentList_0", "scm-src-formplugin", new Object[0]));
			return;
		}
		// The cast expects the primary key to be a Long.
		long entryId = (Long) objects[0];
		// 加载单据并校验
		DynamicObject paymentObj = BusinessDataServiceHelper.loadSingle(entryId, "src_payment");
		// A payment that cannot be loaded ends the handling with no message.
		if(null == paymentObj) {
			return;
		}
		// verifyPayStatus receives the view. A false result stops here, before the handling page
		// opens.
		if(!FeeManageUtils.verifyPayStatus(opKey, paymentObj, this.getView())) {
			return;
		}
		FeeManageUtils.openPaymentHandlePage(opKey, paymentObj, this.getView());
	}
}
