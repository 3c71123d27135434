/*
 * Fills the entry of a winning-quantity reallocation change from the project's open purchase list
 * and manages its "_new" fields. On bind, the parent view is cached and the entry is loaded only
 * when it is empty. Each "_new" field is then seeded from its original field. Any later edit to a
 * "_new" field marks the row as changed (isnew), and quantity or ratio edits are passed to
 * SrcPurListUtil.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 中标数量重新分配变更分录编辑插件
 *
 */
public class SrcBidNumResChangeEntryEdit extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView parentView = this.getView().getParentView();
		// Without a parent view, nothing is cached or loaded.
		if (parentView == null) {
            return;
        }
		// The parent view is cached under src_decisionchg, keyed by this page's id.
		SrcAppCache.put("src_decisionchg", this.getView().getPageId(), parentView);
		createPurlistEntryData();
	}

	protected void createPurlistEntryData() {
		DynamicObjectCollection rows =
				this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// Rows are loaded only into an empty entry, so existing rows are never reloaded.
		if (rows.size() == 0) {
			 DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");
			 if (null == projectObj) {
                 return;
             }
			 long projectId = projectObj.getLong("id");
			 QFilter qfilter = new QFilter("project", "=", projectId);
			 // Only the project's purchase list rows that are opened and have isbizitem "0" are
			 // loaded. isnew and resultnew are excluded from the copy.
			 qfilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
			 qfilter.and("isbizitem", "=", "0");
			 String orderBy = PdsOrderByUtils.getOrderByString("orderby001");
			 Set<String> excFields = PdsCommonUtils.buildSet(new String[]{"isnew", "resultnew"});
			TemplateUtil.loadCompEntryData(this.getView(), "src_purlistf7", qfilter,
					excFields, "entryentity", orderBy, false);
			initEntryNewValue();
		}
	}

	protected void initEntryNewValue(){
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count == 0) {
			return;
		}
		// Row 0 supplies the property names for every row.
		DynamicObject newObj=this.getModel().getEntryRowEntity("entryentity", 0);
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(newObj);
		// The seeding runs between beginInit and endInit, which keeps these initial copies apart
		// from the user edits that propertyChanged flags through isnew.
		this.getModel().beginInit();
		for (int index = 0; index < count; index++) {
			setEntryNewValue(properties, index);
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	protected void setEntryNewValue(List<String> properties,int index){

		// 以去掉最后一个下划线后缀的原字段值初始化"_new"字段
		for(String fieldName:properties){
			// The source field name is the part before the last underscore: qty_new copies from
			// qty. A name whose only underscore is at position 0 maps to itself.
			if(fieldName.contains("_new")){
				this.getModel().setValue(fieldName, this.getModel().
						getValue(fieldName.substring(0, fieldName.lastIndexOf('_')<=0?fieldName.length():fieldName.lastIndexOf('_')),index),index);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String fieldName = args.getProperty().getName();
		if (fieldName.contains("_new")) {
			for (int i = 0; i < args.getChangeSet().length; i++) {
				int index = args.getChangeSet()[i].getRowIndex();
				// Marks each changed row as edited, writing isnew only when it is still false.
				if ((boolean) this.getModel().getValue("isnew", index) == false) {
					this.getModel().setValue("isnew", true, index);
				}
			}
			if (fieldName.equals("qty_new") || fieldName.equals("cfmqty_new") || fieldName.equals("orderratio_new")) {
				// Quantity and ratio edits are handled for each changed row.
				for (int i = 0; i < args.getChangeSet().length; i++) {
					int index = args.getChangeSet()[i].getRowIndex();
					SrcPurListUtil.purlistEntryEditHandle(this.getView(), index, fieldName, args);
				}
			}
		}
	}

}
