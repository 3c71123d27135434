/*
 * Lets a user add supplier rows for a sourcing project in a child form and hands them back to the
 * calling view on save. The project id comes from the form's custom parameters before binding. The
 * package field of the last entry row is then filled with the ids of every package of that
 * project, and each later row copies the package of the row above. The package lookup is narrowed
 * to the current project, the supplier lookup follows the supplier filter rules, and saving
 * returns the entry rows to the parent view.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;

/**
 * 供应商添加插件
 */
public class SrcSupplierBatchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		// The parent must pass "project" in the custom params, and it has to be set before the
		// package default because setPackageDefaultValue reads project.id from the model.
		this.getModel().setValue("project", paraMap.get("project"));
		setPackageDefaultValue();
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
		// With one row (count 1), the project's full package list is loaded into row 0; with three
		// rows, row index 2 copies the package of row index 1.
		int count = this.getModel().getEntryRowCount("entryentity");
		// 新增行时默认包号，如果当前不是第一行，则取数取上一行的包号进行默认
		if (count < 2)
			setPackageDefaultValue();
		else
			this.getModel().setValue("package", this.getModel().getValue("package", count - 2), count - 1);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit pkgEdit = (BasedataEdit) getControl("package");
		// The package control is cast and used without a null check, so the form must contain it;
		// the supplier control is optional.
		pkgEdit.addBeforeF7SelectListener(this);
		BasedataEdit supControl = (BasedataEdit) this.getView().getControl("supplier");
		if (null != supControl) {
			supControl.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String opkey = ((AbstractOperate) evt.getSource()).getOperateKey();
		switch (opkey) {
		case "save":
			DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
			// An empty or missing entry returns nothing, so the parent receives no data for this
			// save.
			if (rows == null || rows.size() == 0)
				return;
			this.getView().returnDataToParent(rows);
			break;
		}
	}

	private void setPackageDefaultValue() {
		// 为最后一行供应商数据添加默认包号
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count == 0)
			return;
		long projectId = this.getModel().getDataEntity().getLong("project.id");
		// 如果采购项目不存在，不进行采购清单的查询，防止将不属于该项目的采购清单查询出来进行默认
		if (0L == projectId)
			return;
		// 查询该采购项目中的所有包号信息
		QFilter qFilter = new QFilter("project", "=", projectId);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7", "id", new QFilter[] { qFilter },
				"packagename");
		// 默认为该采购项目的所有包号信息
		List<Long> packageList = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		// The whole id array is written into the last row's package field, so that row starts with
		// every package of the project, ordered by package name.
		this.getModel().setValue("package", packageList.toArray(new Object[packageList.size()]), count - 1);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataModel model = this.getModel();
		String key = evt.getProperty().getName();
		// The cast assumes the lookup opens a list form, since a list filter is set on it below.
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

		switch (key) {

		case "package":
			String objectName = evt.getProperty().getName(); // 获取点击的F7的标识名
			long projectId = model.getDataEntity().getLong("project.id");
			if (StringUtils.equals(objectName, "package")) {
				showParameter = (ListShowParameter) evt.getFormShowParameter();
				// Limits the package lookup to packages of the current project; when no project is
				// set, the id read here is 0.
				QFilter qFilter = new QFilter("project", "=", projectId);
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
			break;
		case "supplier":
			// The show-all supplier filter is always added; the project-based filter is added only
			// when an invite supplier type is returned.
			SupplierFilterUtils.addShowAllSupFilter(evt);
			String supplierType = SupplierFilterUtils.inviteSupplierType();
			if (null != supplierType) {
				Map<String, Object> paramMap = new HashMap<String, Object>(1);
				paramMap.put("ismustinput", true);
				// The filter key is built from the type, so type "x" gives "src_project_x_filter";
				// the extra parameter ismustinput is passed as true.
				SupplierFilterUtils.setSupplierF7Filter(evt,
						this.getModel().getDataEntity().getDynamicObject("project"),
						"src_project_" + supplierType + '_' + "filter", paramMap);
			}
			break;
		}
	}
}
