/*
 * Package handling for bid-document entry pages. After binding, it shows or hides the package and
 * batch-fill controls, plus the enroll-package control on the supplier selection page, according
 * to the management type. On save or submit, entry rows with no package get the project's ByItem
 * package. Edits to bidattach set the current row's file name except on the supplier selection
 * page, and for quick purchases the plugin registers itself as the supplier F7 listener.
 */
package kd.scm.src.formplugin.comp;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.src.common.util.SrcComponentUtil;
import kd.scm.src.common.util.SrcQuickPurUtil;

public class SrcBidDocPackageEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 是否控制包编号显示
		this.visiblePackageByManageType();

	}

	/**
	 * 控制包可见性
	 */
	private void visiblePackageByManageType() {
		// 管理类型为1或3时隐藏包相关字段
		String manageType = SrcComponentUtil.getManagetype(this.getView());
		// Types "1" and "3" hide the package controls, and any other value, including null, shows
		// them.
		if ("1".equals(manageType) || "3".equals(manageType)) {
			this.getView().setVisible(Boolean.FALSE, "package");
			this.getView().setVisible(Boolean.FALSE, "batchfillentry");
			// 供应商选择界面还需控制报名包字段
			if ("src_supplier_select".equals(this.getView().getEntityId())) {
				this.getView().setVisible(Boolean.FALSE, "enrollpackage");
			}
		} else {
			this.getView().setVisible(Boolean.TRUE, "package");
			this.getView().setVisible(Boolean.TRUE, "batchfillentry");
			// 供应商选择界面还需控制报名包字段
			if ("src_supplier_select".equals(this.getView().getEntityId())) {
				this.getView().setVisible(Boolean.TRUE, "enrollpackage");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String operateKeySave = ((AbstractOperate) evt.getSource()).getOperateKey();

		switch (operateKeySave) {
		case "save":
		case "submit":
			setPackageData();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置包信息
	 */
	protected void setPackageData() {
		// Package filling is skipped when there is no parent view.
		IFormView parentView = getView().getParentView();
		if (null == parentView) {
			return;
		}

		IDataModel model = this.getModel();
		// The package is loaded once before the loop and reused for every empty row, and if the
		// project has none the rows stay empty.
		DynamicObject packageObj = this.getPackage();
		try {
			String entryKey = this.getEntryKey();

			DynamicObjectCollection cols = model.getEntryEntity(entryKey);
			int rowCount = cols.size();
			for (int i = 0; i < rowCount; i++) {

				// Only rows whose package is null are filled, so packages that were already chosen
				// are kept. For example, if rows 0 and 2 are empty and row 1 is set, only rows 0
				// and 2 receive the ByItem id.
				Object packageVal = model.getValue("package", i);
				if (null == packageVal) {
					if (null != packageObj) {
						model.setValue("package", packageObj.getPkValue(), i);
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * 获取项目下包名称为ByItem的标包
	 */
	private DynamicObject getPackage() {
		IDataModel model = this.getModel();
		// parentid on this model serves as the project id.
		long parentIdVal = model.getDataEntity().getLong("parentid");
		QFilter projectFilter = new QFilter("project", "=", parentIdVal);
		// An "in" filter with a single value matches the package name ByItem exactly, and
		// loadSingle reads only the id field.
		projectFilter.and("packagename", "in", "ByItem");

		return BusinessDataServiceHelper.loadSingle("src_packagef7", "id", (new QFilter[] { projectFilter }));
	}

	protected String getEntryKey() {
		String entityKey = getView().getEntityId();
		// The supplier invite page keeps its suppliers in entrysupplier, and every other page uses
		// entryentity.
		if ("src_supplier_invite".equals(entityKey)) {
			return "entrysupplier";
		}

		return "entryentity";
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyname = e.getProperty().getName();

		switch (propertyname) {
		case "bidattach":
			// The supplier selection page skips the file-name update; elsewhere the name is set on
			// the current entryentity row.
			if (Objects.equals(getView().getEntityId(), "src_supplier_select")) {
				return;
			}
			// 设置当前行附件文件名
			AttachmentUtils.setAttachFileName(getView(), getModel().getEntryCurrentRowIndex("entryentity"));
			break;

		default:
			break;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The listener is added only when the quick-purchase check against src_decision is true,
		// so only then do supplier F7 events reach this plugin.
		if (SrcQuickPurUtil.isQuickPurchase(this.getView(), Collections.singletonList("src_decision"))) {
			BasedataEdit supplierEdit = (BasedataEdit) this.getControl("supplier");

			supplierEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}
}
