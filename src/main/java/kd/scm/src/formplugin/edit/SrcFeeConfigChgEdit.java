/*
 * Refreshes a fee-configuration change form from the project of its parent view. The parent
 * template's reload hooks route to setFeeConfig, which copies header fields and a remark summary,
 * and to createEntryEntity, which rebuilds the per-package rows. Both load the src_paymanage_cfg
 * record whose primary key is the project's id. Both leave the form untouched when there is no
 * parent view or no such record.
 */
package kd.scm.src.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.formplugin.edit.PdsChgCompReloadDataTpl;

public class SrcFeeConfigChgEdit extends PdsChgCompReloadDataTpl {

	protected void reloadBillData() {
		setFeeConfig();
	}

	protected void reloadEntryData() {
		createEntryEntity();
	}

	private void createEntryEntity() {
		IFormView parentView = getView().getParentView();
		if (null == parentView) {
			return;
		}
		DynamicObject projectObj = parentView.getModel().getDataEntity().getDynamicObject("project");
		if (null == projectObj) {
			return;
		}
		// The config is loaded with the project id as its own primary key, so config and project
		// share a key.
		DynamicObject feeCfgObj = BusinessDataServiceHelper.loadSingle(projectObj.getLong("id"),
				"src_paymanage_cfg");
		if (null == feeCfgObj) {
			return;
		}
		DynamicObjectCollection entryentity = feeCfgObj
				.getDynamicObjectCollection("entrypackage");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing rows are cleared before the batch insert, so a reload replaces rows instead of
		// adding to them. This happens only once a config has been found.
		model.deleteEntryData("entrypackage");
		int i = 0;
		TableValueSetter ts = new TableValueSetter();
		for (DynamicObject entry : entryentity) {
			ts.set("package", entry.get("package.id"), i);
			ts.set("packfeeitem", entry.get("packfeeitem.id"), i);
			ts.set("packfeeamount", entry.get("packfeeamount"), i);
			ts.set("packdocamount", entry.get("packdocamount"), i);
			// Row sequence is one-based: the first copied row (i = 0) gets seq 1.
			ts.set("seq", i + 1, i);
			i++;
		}
		// All rows are created in one call; with an empty entrypackage the entry simply stays
		// empty.
		model.batchCreateNewEntryRow("entrypackage", ts);
	}

	private void setFeeConfig() {
		IFormView parentView = getView().getParentView();
		if (null == parentView) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject feeCfgObj = BusinessDataServiceHelper.loadSingle(
				SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity().getDynamicObject("project")),
				"src_paymanage_cfg");
		if (null != feeCfgObj) {
			// Reference fields are set by id, read through the related object's id path.
			model.setValue("feeway", feeCfgObj.getLong("feeway.id"));
			model.setValue("feeitem", feeCfgObj.getLong("feeitem.id"));
			model.setValue("currency", feeCfgObj.getLong("currency.id"));
			model.setValue("feeamount", feeCfgObj.get("feeamount"));
			model.setValue("docamount", feeCfgObj.get("docamount"));
			// The remark is rebuilt from the loaded config each time, replacing any earlier text.
			model.setValue("remark", getMessage(feeCfgObj));
		}
	}

	private String getMessage(DynamicObject feeCfgObj) {
		StringBuilder message = new StringBuilder();
		// Parts are joined with full-width commas. The way name always comes first, and the rest
		// depends on the way's number.
		message.append(String.format(ResManager.loadKDString("收费方式：%s", "SrcFeeConfigChgEdit_14", "scm-src-formplugin", new Object[0]), getMessage(feeCfgObj.getString("feeway.name"))));
		// 收费方式为C020701时只显示收费方式
		if (!"C020701".equals(feeCfgObj.getString("feeway.number"))) {
			// 显示收费项与币别
			message.append("，");
			message.append(ResManager.loadKDString("收费项：", "SrcFeeConfigChgEdit_9", "scm-src-formplugin", new Object[0]));
			message.append(getMessage(feeCfgObj.getString("feeitem.name")));
			message.append("，");
			message.append(String.format(ResManager.loadKDString("币别：%s", "SrcFeeConfigChgEdit_15", "scm-src-formplugin", new Object[0]),
					getMessage(feeCfgObj.getString("currency.name"))));
			// 收费方式为C020702时，显示收费明细
			if ("C020702".equals(feeCfgObj.getString("feeway.number"))) {
				// 按收费项显示投标保证金金额
				if ("775220440363722752".equals(feeCfgObj.getString("feeitem.id"))
						|| "775220031326809088".equals(feeCfgObj.getString("feeitem.id"))) {
					// Each of the two ids in the checks enables one amount, and the id that
					// appears in both checks enables both. For example, feeitem id
					// 775220440363722752 with feeamount 100 and docamount 50 appends the guarantee
					// as 100.00 and then the document fee as 50.00.
					message.append("，");
					message.append(String.format(ResManager.loadKDString("投标保证金：%s", "SrcFeeConfigChgEdit_16", "scm-src-formplugin", new Object[0]),feeCfgObj.getBigDecimal("feeamount").setScale(2)));
				}
				// 按收费项显示标书费
				if ("775220440363722752".equals(feeCfgObj.getString("feeitem.id"))
						|| "775219867547625472".equals(feeCfgObj.getString("feeitem.id"))) {
					message.append("，");
					message.append(String.format(ResManager.loadKDString("标书费：%s", "SrcFeeConfigChgEdit_17", "scm-src-formplugin", new Object[0]), feeCfgObj.getBigDecimal("docamount").setScale(2)));
				}
			} else {
				// 其他收费方式时，提示收费明细省略
				message.append("，");
				message.append(ResManager.loadKDString("按标段收费(收费明细省略)", "SrcFeeConfigChgEdit_13", "scm-src-formplugin", new Object[0]));
			}
		}
		return message.toString();
	}

	private String getMessage(String message) {
		if (null == message) {
			// Missing names render as empty text rather than the word null.
			return "";
		}
		return message;
	}
}
