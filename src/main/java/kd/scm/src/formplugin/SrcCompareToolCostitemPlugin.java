/*
 * Shows a cost-item price comparison for a sourcing project. The project comes from the billId
 * custom param, and its original purchase list rows (supplier 0, status A) feed a material combo.
 * The quote rows for the chosen list (supplier above 0, status C) are mapped to cost quote bills
 * and shown in the pbd_costbillcompare form inside spreadlap. On new data, the first original row
 * alone decides whether the cost tab appears and what loads, while later material changes reuse
 * the same query path with the chosen list. The page cache, keyed by purlist id, carries each
 * material's number, model and cost model from setMaterialItems to propertyChanged.
 */
package kd.scm.src.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcCompareToolCostitemPlugin extends AbstractFormPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {
		loadCostDetail();
	}
	
	private void loadCostDetail() {
		// 初始化隐藏
		this.getView().setVisible(false, new String []{"tabpageap3"});
		
		DynamicObject projectObj = getProjectObj();
		if(null == projectObj) {
			return;
		}
		
		Long projectId = projectObj.getLong("id");
		// 第一步：获取采购清单
		DynamicObjectCollection quoteCols = getOrginPurlistData(projectId);
		if (quoteCols == null || quoteCols.size() == 0) {
			return;
		}
		
		// 第二步：取第一条原清单
		DynamicObject purlisCol = (DynamicObject) quoteCols.get(0);
		
		String costmodelid = "";
		// 判断是否有清单费用模型ID
		Long costModelId = purlisCol.getLong("costmodel");
		Long purlistId = purlisCol.getLong("purlist");
		// A cost model id of 0 means the list has no cost model, so nothing more is shown.
		if (costModelId != 0 ) {
			this.getView().setVisible(true, new String []{"tabpageap3"});
			costmodelid = String.valueOf(costModelId);
			List<String> quoteEntryids = getQuotePurlistData(projectId,purlistId);
			// 设置原清单物料信息
			setMaterialItems(quoteCols);
			// 第三步：获取费用模型明细
			showspread(quoteEntryids, costmodelid);
		}
	}
	
	private List<String> getQuotePurlistData(Object projectId,Object purlistId) {
		List<String> quoteEntryids = new ArrayList<>(16);
		QFilter filter = new QFilter("project", QCP.equals, projectId);
		// Quoted rows have a supplier and entrystatus C, unlike the supplier-less status A
		// originals that getOrginPurlistData reads.
		filter.and("supplier", QCP.larger_than, 0);
		filter.and("entrystatus", QCP.equals, "C");
		filter.and("purlist", QCP.equals, purlistId);
		DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7", "id", filter.toArray());
		for (DynamicObject col : cols) {
			quoteEntryids.add(col.getString("id"));
		}
		return quoteEntryids;
 	}
	
	private DynamicObjectCollection getOrginPurlistData(Long billId) {
		DynamicObjectCollection cols = null;
		QFilter filter = new QFilter("project", QCP.equals, billId);
		filter.and("supplier", QCP.equals, 0);
		filter.and("entrystatus", QCP.equals, "A");
		cols = QueryServiceHelper.query("src_purlistf7", "id,material.id,material.number,materialnane,materialmodel,purlist,costmodel" , filter.toArray(),"purlist.purlistseq");
		return cols;
	}
	
	private void showspread(List<String> quoteEntryids, String costmodelid) {
		List<Long> costquobills = new ArrayList<>();
		// Entry ids are matched against quobillentryid to find the cost quote bills; with no quote
		// entries, the form opens without costquobills.
		if (quoteEntryids != null  && quoteEntryids.size() > 0) {
			QFilter entryfilter = new QFilter("quobillentryid", QCP.in, quoteEntryids);
			DynamicObjectCollection cols = QueryServiceHelper.query("pbd_costquobill", "id,costmodel.id", new QFilter[] { entryfilter });
			cols.forEach(entry ->  costquobills.add(entry.getLong("id")));
		}
		// 显示比价窗口
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pbd_costbillcompare");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("spreadlap");
		parameter.setParentFormId(getView().getFormShowParameter().getFormId());
		if (costquobills.size() > 0 ) {
			parameter.setCustomParam("costquobills", costquobills);
		}
		// costmodelid is always passed, and it may be null when propertyChanged found no cached
		// entry for the material.
		parameter.setCustomParam("costmodelid", costmodelid);
		getView().showForm(parameter);
	}
	/**
	 * 通过清单，获取物料下拉项
	 * 
	 * @param purlistCols	原采购清单
	 */
	private void setMaterialItems(DynamicObjectCollection purlistCols) {
		if(purlistCols != null && !purlistCols.isEmpty()) {
			List<ComboItem> materialOptions = new ArrayList<>();
			Map<String, String> map = new HashMap<>();
			for(DynamicObject purlistCol : purlistCols){
				// Only rows with a nonzero cost model become options; if two rows share a purlist,
				// the cache keeps the later row's data while both still get a combo item.
				if (purlistCol.get("costmodel") != null && purlistCol.getLong("costmodel") != 0) {
					String key = purlistCol.getString("purlist");
					Map<String, String> materialMap = new HashMap<>();
					materialMap.put("mateialnumber", purlistCol.getString("material.number"));
					materialMap.put("mateialmodel", purlistCol.getString("materialmodel"));
					materialMap.put("costmodelid", purlistCol.getString("costmodel"));
					map.put(key, SerializationUtils.toJsonString(materialMap));
					ComboItem item = new ComboItem();
					LocaleString caption = new LocaleString(purlistCol.getString("materialnane"));
					item.setCaption(caption);
					item.setValue(key);

					materialOptions.add(item);
				}
			}
			// Each entry is cached under its purlist id, which is also the combo value, so
			// propertyChanged can look it up from the selected value.
			getView().getPageCache().put(map);

			if (null != materialOptions && materialOptions.size() != 0) {
				ComboEdit fieldsCombo = this.getView().getControl("material");
				if (null != fieldsCombo) {
					fieldsCombo.setComboItems(materialOptions);
				}

				// The first option is selected by default, and its number and model are filled
				// from the same map.
				String key = materialOptions.get(0).getValue();
				getModel().setValue("material", key);
				Map<String, String> materialMap = SerializationUtils.fromJsonString(map.get(key), Map.class);
				getModel().setValue("materialnumber", materialMap.get("mateialnumber"));
				getModel().setValue("materialmodel", materialMap.get("mateialmodel"));
			}

		}
		
		return;
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changeSet = e.getChangeSet();
		String fieldKey = e.getProperty().getName();
		if ("material".equals(fieldKey)) {
			Object newvalue = changeSet[0].getNewValue();
			if(newvalue == null) {
				return;
			}
			String costmodelid = null;
			// The combo value is a purlist id, used both as the cache key and, parsed as a Long,
			// for the quote lookup below.
			String materialStr = this.getView().getPageCache().get(newvalue.toString());
			if (!StringUtils.isEmpty(materialStr)) {
				Map<String, String> materialMap = SerializationUtils.fromJsonString(materialStr, Map.class);
				getModel().setValue("materialnumber", materialMap.get("mateialnumber"));
				getModel().setValue("materialmodel", materialMap.get("mateialmodel"));
				// 获取清单关联的费用模型
				costmodelid = materialMap.get("costmodelid");
			}
			DynamicObject projectObj = getProjectObj();
			if(null == projectObj) {
				return;
			}
			
			Long projectId = projectObj.getLong("id");
			List<String> quoteEntryids = getQuotePurlistData(projectId, Long.valueOf(newvalue.toString()));
			showspread(quoteEntryids, costmodelid);
		}
	}
	
	/**
	 * 获取当前项目对象
	 */
	private DynamicObject getProjectObj(){
		DynamicObject projectObj = null;
		// billId holds the project id here. Null is returned when it is missing, when no project
		// matches or when openstatus is "1", and callers then stop.
		Object projectId = this.getView().getFormShowParameter().getCustomParam("billId");
		if (null != projectId) {
			QFilter filter = new QFilter("id", QCP.equals, projectId);
			projectObj = QueryServiceHelper.queryOne("src_project", "id,openstatus", filter.toArray());
			if (null != projectObj) {
				String openstatus = projectObj.getString("openstatus");
				// 开标状态为1时不处理
				if("1".equals(openstatus)){
					return null;
				}
			}
		}
		
		return projectObj;
	}

}
