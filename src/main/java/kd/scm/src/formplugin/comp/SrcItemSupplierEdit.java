/*
 * Keeps a purchase-list row grid, opened under a project-type parent bill, in line with the
 * project's open lists and their invited suppliers. Before binding and on save, buildData drops
 * rows whose list is no longer open and inserts missing lists in sequence order;
 * setDefaultSupplier then fills empty supplier cells. When "by column" is on, showSupplierByColumn
 * maps up to getMaxSupplierColumnSize checkbox columns (supplier1, supplier2, ...) to candidate
 * suppliers and stores each column's supplier id in the page cache. setSupColumnVal and
 * supColumnChange read that cache to keep the checkboxes and each row's multi-select supplier
 * field in step. The F7 listener narrows supplier choices, down to source-list suppliers for the
 * row's material when the parent uses source suppliers.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.srcbotp.SrcProjectBotpSupplier;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 采购清单：选商提出方式-项目》投标供应商》
 *
 */
@SuppressWarnings("unchecked")
public class SrcItemSupplierEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the header flag that switches on per-supplier checkbox columns.
     */
    private static final String ISBYCOLUMN = "isbycolumn"; //按列选供应商

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加供应商侦听
        BasedataEdit supControl = (BasedataEdit) getView().getControl("supplier");
        if (null != supControl) {
            // Registering here routes supplier lookups on this form through beforeF7Select.
            supControl.addBeforeF7SelectListener(this);
        }
    }

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// Row building and default suppliers only apply when the parent view is a valid bill type.
		if (!PdsCommonUtils.isValidBillType(getView().getParentView())) {
			return;
		}
		
		this.buildData();
		
		// 设置默认供应商
		this.setDefaultSupplier();
	}
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
        case "save":
        	// Rows are rebuilt and defaults reapplied before save, because lists may have been
        	// deleted or changed since the form opened.
        	this.buildData();
        	this.setDefaultSupplier();
        	break;
        default:
        	break;
        }
    }
	
	/**
	 * 清单保存时，重新构造采购清单条目，采购清单可能被删除、修改
	 */
	private void buildData() {
		String projectId = getProjectId();
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(Long.parseLong(projectId)); //获得项目下已定标清单id
        //获得projectId下未完结，排除商务标的物料
        QFilter filter = new QFilter("project", "=", Long.parseLong(projectId));
        filter.and("purlist.id", "not in", purListEndIds);
        filter.and("isbizitem", "=", "0");
        // Only lists of this project that are not awarded and not business items count as valid
        // rows.
        DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7", "purlist,purlistseq", filter.toArray());
        
		// 把合法的采购清单ID找出来
		Map<Long, Integer> purListSeqMap = new HashMap<>(cols.size()*2);
		for (DynamicObject col : cols) {
			long id = col.getLong("purlist");
			// Maps each valid list id to its sequence number; ids of zero or below are ignored.
			if (id > 0) { purListSeqMap.put(id, col.getInt("purlistseq")); }
		}
		
		// 清单条目
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		// 不合法的采购清单条目索引
		Set<Integer> toDeleteIndexes = new HashSet<>();
		
		// 筛选出当前已对应采购清单的ID
		Set<Long> existingIds = new HashSet<>();
		// Each current row is either kept (its list id recorded in existingIds) or queued for
		// deletion when its list is not in the valid map.
		for (int i=0; i<rows.size(); i++) {
			long rowPurListId = rows.get(i).getLong("purlist.id");
			if (purListSeqMap.containsKey(rowPurListId)) {
				existingIds.add(rowPurListId);
			} else {
				toDeleteIndexes.add(i);
			}
		}
		
		if (! toDeleteIndexes.isEmpty()) { 
			// 删除已失效的条目
			getModel().deleteEntryRows("entryentity", toDeleteIndexes.stream().mapToInt(Integer::valueOf).toArray());
		}

		// 需要新增的条目
		List<Long> newPurListIds = purListSeqMap.keySet().stream()
				.filter(id->! existingIds.contains(id)).collect(Collectors.toList());
		if (newPurListIds.isEmpty()) {
			// 没有新增项目条目
			return;
		}
		
		// 添加项目条目
		DynamicObjectCollection purRows = this.getModel().getEntryEntity("entryentity");
		// Loaded in ascending sequence order, so each insert below lands after the
		// earlier-sequenced new rows.
		DynamicObject[] purObjs = BusinessDataServiceHelper.load("src_purlistf7",
				"purlist", new QFilter[] { new QFilter("id", "in", newPurListIds) }, "purlistseq asc");
		
		// 携带默认供应商s
		IFormView parentViewForSup = getView().getParentView();
		// Default suppliers come from the parent bill's source documents. The set stays null
		// without a parent view or when getSourceSupplierIds finds none.
		Set<Long> supIdSet = parentViewForSup != null
				? this.getSourceSupplierIds(parentViewForSup.getModel().getDataEntity())
				: null;
		
		for (DynamicObject purObj : purObjs) {
			
			long newPurListId = purObj.getLong("purlist.id");
			// 新数据的排序号
			int newSeq = purListSeqMap.getOrDefault(newPurListId, Integer.MAX_VALUE).intValue();
			
			// The insert position is the first row whose sequence is larger than the new one.
			// Example: rows with sequences 1, 3, 5 and a new row of sequence 4 give insertIndex 2.
			int insertIndex = purRows.size();
			for (int j = 0; j < purRows.size(); j++) {
				long rowPurListId = purRows.get(j).getLong("purlist.id");
				Integer rowSeq = purListSeqMap.get(rowPurListId);
				if (rowSeq != null && rowSeq.intValue() > newSeq) {
					insertIndex = j;
					break;
				}
			}
			
			// 先从尾部直接插入
			DynamicObject col = purRows.addNew();
			col.set("purlist", purObj);
			// addNew appends, so the new row sits at size-1. If insertIndex is before that, the
			// row is moved. Example: three rows, insertIndex 2; after addNew size is 4 and 2 < 3,
			// so the row moves to index 2.
			if (insertIndex < purRows.size() -1) {
				// 如果不在尾部，则插入到指定位置
				purRows.remove(purRows.size() -1);
				purRows.add(insertIndex, col);
			}
			
			if (null != supIdSet && supIdSet.size() > 0) {
				// Default suppliers are written into the row at its final position.
				this.getModel().setValue("supplier", supIdSet.toArray(new Object[0]), insertIndex);
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// showSupplierByColumn must run before setSupColumnVal, because it fills the page cache of
		// column-to-supplier ids that setSupColumnVal reads.
		this.setEnable();
		this.showSupplierByColumn();
		this.setSupColumnVal();
		this.getView().updateView("entryentity");
	}
	
	private void setEnable() {
		IFormView parentView = this.getView().getParentView();

		if (null == parentView) {
			return;
		}

		boolean isEnable = true;
		String entityKey = parentView.getEntityId();
		// Only a bid-publish parent that takes suppliers from the source bill locks the by-column
		// flag and the grid.
		if ("src_bidpublish".equals(entityKey)) {
			// 源单供应商时不可编辑
			boolean isSourceSupplier = ((DynamicObject) parentView.getModel().getDataEntity())
					.getBoolean("issourcesupplier");
			if(isSourceSupplier){
				isEnable = false;
			}
		}
		if(!isEnable){
			this.getView().setEnable(false, new String[]{ISBYCOLUMN,"entryentity"});
		}
		
	}

	/**
	 * 设置默认供应商
	 */
	private void setDefaultSupplier() {
		int rowcount = this.getModel().getEntryRowCount("entryentity");
		// Every row whose supplier cell is null or empty gets the full default set. Rows that
		// already have suppliers keep them.
		Set<Long> supIdSet = this.getSupIds();
		
		IDataModel model = this.getModel();
		for (int i = 0; i < rowcount; i++) {
			Object supObj = model.getValue("supplier", i);
			if (null == supObj || ((DynamicObjectCollection)supObj).size() <= 0) {
				model.setValue("supplier", supIdSet.toArray(new Object[0]), i);
			}
		}
	}
    
    @Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String proName = evt.getProperty().getName();

		switch (proName) {
		case "supplier":
			IFormView parentView = getView().getParentView();

			// 增加显示全部供应商系数的过滤条件
			SupplierFilterUtils.addShowAllSupFilter(evt);

			String supplierType = SupplierFilterUtils.inviteSupplierType();
			if(null != supplierType) {
    			Map<String, Object> paramMap = new HashMap<>(1);
    			paramMap.put("ismustinput", true);
    			// The named filter is built as "src_project_" + type + "_filter", and ismustinput
    			// is passed as true.
    			SupplierFilterUtils.setSupplierF7Filter(evt,
    					this.getModel().getDataEntity().getDynamicObject("projectf7"),
    					"src_project_"+supplierType+ '_' + "filter",paramMap);
			}

			// Source-only supplier selection applies only under bid-publish or project parents.
			if (null != parentView && ("src_bidpublish".equals(parentView.getEntityId())
					|| "src_project".equals(parentView.getEntityId()))) {
				// 是否源单供应商：是否显示投标供应商
				DynamicObject obj = (DynamicObject)parentView.getModel().getDataEntity();
				boolean isSourceSup = obj.getBoolean("issourcesupplier");
				if(isSourceSup) {
					// 单行编辑，选择时，过滤只能在源单获取选供应商
    				int rowIndex = evt.getRow();
    				// Without a purchase list on the row there is no material to filter by, so the
    				// lookup keeps only the filters added above.
    				Object purList = this.getModel().getValue("purlist", rowIndex);
    				if (null == purList) {
    					return;
    				}
    				
    				DynamicObject purListObj = (DynamicObject) purList;
    				DynamicObject material = purListObj.getDynamicObject("material");
    				
    				Set<Long> matIdSet = new HashSet<>(2);
    				matIdSet.add(material.getLong("id"));
    				// Choices are limited to the suppliers that the source bill lists for this
    				// row's material.
    				QFilter supFilter = new QFilter("id", "in", this.getSupIdsBySourceList(obj, matIdSet));
    				evt.getCustomQFilters().add(supFilter); 
				}
			}
			break;
		default:
			break;
		}
	}

	private String getProjectId() {
		// Falls back to the parent bill's primary key when parentid is blank, and to "0" when
		// there is no parent view.
		String projectId = this.getModel().getDataEntity().getString("parentid");
		if (null == projectId || projectId.trim().length() == 0) {
			IFormView parentView = this.getView().getParentView();
			if (null != parentView) {
				projectId = String.valueOf(((DynamicObject) parentView.getModel().getDataEntity()).getPkValue());
			} else {
				projectId = "0";
			}
		}
		
		return projectId;
	}

    @SuppressWarnings("rawtypes")
	private Set<Long> getSupIds() {
		Set<Long> supIdsSet = new HashSet<>(1);

		DynamicObject[] supplierCompDatas = this.getSupplierCompDatas();
		if (supplierCompDatas != null) {
			Set<String> supEntityKeySet = getModelSupEntityKey();
			// Under project, invite or bid-publish parents the loaded objects are bd_supplier
			// records, so their own keys are the ids. Otherwise they are bid-open supplier rows,
			// and the id comes from their non-null supplier field.
			if (supEntityKeySet.contains(this.getView().getParentView().getEntityId())) {
				supIdsSet = Arrays.stream(supplierCompDatas).filter(Objects::nonNull)
						.map(col -> (Long) col.getPkValue()).collect(Collectors.toSet());
			} else {
				supIdsSet = Arrays.stream(supplierCompDatas).filter(col -> null != col.getDynamicObject("supplier"))
						.map(col -> (Long) col.getDynamicObject("supplier").getPkValue()).collect(Collectors.toSet());
			}
		}

		return supIdsSet;
	}
    
    
    /**
     * 从源单根据物料获得供应商信息
     * @param obj 源单
     * @param materialIdSet 物料id集合
     * @return 供应商id集合
     */
	private Set<Long> getSupIdsBySourceList(DynamicObject obj, Set<Long> materialIdSet) {
		
		List<Map<String, Long>> dataList = SrcPurListUtil.getPmSourceListData(obj, materialIdSet);
		Set<Long> supIdSet = new HashSet<>(dataList.size());
		Object supplierId = null;
		for (Map<String, Long> dataMap : dataList) {
			
			supplierId = dataMap.get("supplierId");
			// Entries whose supplierId is missing or not a Long are skipped.
			if (!(supplierId instanceof Long)) {
				continue;
			}
			
			supIdSet.add((Long)supplierId);
 		}
		
		return supIdSet;
	}
    
    /**
     * 获取邀请供应商，投标供应商伙伴列表
     */
    private DynamicObject[] getSupplierCompDatas() {
		
    	IFormView parentView = getView().getParentView();
    	if(Objects.isNull(parentView)) {
    		return null;
    	}
		
    	Set<String> supEntityKeySet = getModelSupEntityKey();
    	// Under project, invite or bid-publish parents, the distinct supplier ids from every grid
    	// row are loaded as bd_supplier records. For other parents, confirmed src_bidopensupplier
    	// rows matching the project id by entryparentid or billid are loaded instead. Null is
    	// returned when there is no parent or the grid is empty.
    	if (supEntityKeySet.contains(parentView.getEntityId())) {
    		
    		DynamicObjectCollection rows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        	if (null == rows || rows.size() == 0) {
        		return null;
        	}
        	
        	Set<Long> supplierSet = new HashSet<>(16);
        	for (DynamicObject row : rows) {
        		supplierSet.addAll(MultiBasedataUtils.getBasedataIdSet(row, "supplier"));
        	}
        	
        	return BusinessDataServiceHelper.load("bd_supplier","id", 
        			new QFilter[] {new QFilter("id","in",supplierSet)});
    	} else {
    		String projectID = getProjectId();
        	String selectFiled = "suppliertype,supplier,isinvite";
        	
        	QFilter filter = new QFilter("entryparentid", "=", projectID);
        	filter.or("billid", "=", Long.parseLong(projectID));
    		filter.and("isconfirm", "=", Boolean.TRUE);
    		
    		// 邀请供应商+潜在供应商
    		DynamicObject[] supplierCompDatas = BusinessDataServiceHelper.load("src_bidopensupplier",
    				selectFiled, new QFilter[] { filter });
    		
    		return supplierCompDatas;
    	}
    	
	}
	
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldName = e.getProperty().getName();
		switch (fieldName) {
		case "supplier": { // 动态供应商编辑框中的供应商
			// supColumnChange itself writes the supplier field, so returning here keeps that write
			// from being handled again.
			return;
		}
		case ISBYCOLUMN:// 按列选供应商
			// Columns are rebuilt first, then their checkbox values are filled from the cache
			// those columns set up.
			this.showSupplierByColumn();
			this.setSupColumnVal();
			break;
		default:
		}
		
		this.supColumnChange(e);
	}
	
	/**
	 * 动态供应商改变时，清单条目的供应商也跟着改变
	 * @param e
	 */
	private void supColumnChange(PropertyChangedArgs e) {
		// For each changed row, the row's supplier ids are read, and the changed supplierN column
		// is matched to its cached supplier id. That id is added when checked (without duplicates)
		// or removed when unchecked, and the list is written back. Example: ids [7], and a checked
		// column caching 9, give [7, 9].
		for (ChangeData changeData : e.getChangeSet()) {
			int rowIndex = changeData.getRowIndex();
			if (rowIndex < 0) {
				// 头部改变时
				continue;
			}
			
			IDataModel model = this.getModel();
			Object supObjCols = model.getValue("supplier", rowIndex);
			List<Long> supIdList = new ArrayList<>(10);
			if (null != supObjCols && supObjCols instanceof DynamicObjectCollection) {
				DynamicObjectCollection supCols = (DynamicObjectCollection) supObjCols;
				supIdList.addAll(DynamicObjectUtil.getMulId(supCols));
			}

			IPageCache cache = this.getPageCache();
			String fieldName = e.getProperty().getName();
			int maxSupColumnSize = this.getMaxSupplierColumnSize();

			for (int size = 1; size <= maxSupColumnSize; size++) {
				String supColumnKey = "supplier" + size;
				// 改变的列是供应商列
				if (fieldName.equals(supColumnKey)) {
					String supIdStr = cache.get(supColumnKey);
					if (null != supIdStr) {
						Object newValue = changeData.getNewValue();
						long supId = Long.parseLong(supIdStr);
						// Supplier columns are checkboxes, so the new value is read as a Boolean.
						if ((Boolean) newValue) {
							if (!supIdList.contains(Long.valueOf(supId))) {
								supIdList.add(Long.valueOf(supId));
							}
						} else {
							supIdList.remove(Long.valueOf(supId));
						}

						model.setValue("supplier", supIdList.toArray(new Object[0]), rowIndex);

						break;
					}
				}
			}
		}
	}
    
    /**
     * 按列选供应商字段变化
     */
    private void showSupplierByColumn() {
    	boolean isByColumn = getModel().getDataEntity().getBoolean(ISBYCOLUMN);// 按列选供应商
		if (!isByColumn) {
			return;
		}
		
		DynamicObject[] supObjs = this.getSupplierCompDatas();
		
		// 设置供应商列名称
		int maxSupColumnSize = this.getMaxSupplierColumnSize();
		IFormView view = this.getView();
		IPageCache cache = this.getPageCache();
		
		// All columns are hidden and their cache entries cleared first, so no column keeps a
		// caption or id from an earlier supplier list.
		String supColumnKey = "";
		for (int i=1; i<=maxSupColumnSize; i++) {
			supColumnKey = "supplier" + i;
			view.setVisible(false, new String[] {supColumnKey});
			cache.remove(supColumnKey);
		}
		
		
		IFormView parentView = getView().getParentView();
		if(Objects.isNull(parentView)) {
    		return;
    	}
		boolean isSourceSupplier = ((DynamicObject) parentView.getModel().getDataEntity()).getBoolean("issourcesupplier");
		
		if (null != supObjs) {
			
			EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
			if (null == entryGrid) {
				return;
			}
			
			DynamicObject supplier;
			Set<String> supEntityKeySet = getModelSupEntityKey();
			for (int i=0; i<supObjs.length; i++) {
				DynamicObject supObj = supObjs[i];
				supplier = null;
				if (supEntityKeySet.contains(parentView.getEntityId())) {
					supplier = supObj;
				} else {
					supplier = supObj.getDynamicObject("supplier");
				}
				
				if (null == supplier) {
					continue;
				}
				
				// Columns follow array position: supObjs[i] feeds supplier(i+1). An entry with no
				// supplier, or with no matching control, leaves its column hidden.
				supColumnKey = "supplier" + (i+1);
				FieldEdit fieldEditControl = (FieldEdit) this.getControl(supColumnKey);
				if (null == fieldEditControl) {
					continue;
				}
				
				String supName = supplier.getString("name");
				fieldEditControl.setCaption(new LocaleString(supName));
				view.setVisible(true, new String[] {supColumnKey});
				String supIdStr = String.valueOf(supplier.getPkValue());
				cache.put(supColumnKey, supIdStr);
				// 邀请供应商不能编辑
				if(isSourceSupplier) {
					List<String> properties = kd.scm.common.util.DynamicObjectUtil.getContainerProperties(entryGrid);
					for (String property : properties) {
						if (Objects.equals(property, "supplier")) { continue; }
						view.setEnable(false , -1, new String[] {property});
					}
				}
			}
		}
    }

    /*
     * 供应商列赋值
     */
    private void setSupColumnVal() {
    	boolean isByColumn = getModel().getDataEntity().getBoolean(ISBYCOLUMN);// 按列选供应商
		if (!isByColumn) {
			return;
		}
		
		
		IPageCache cache = this.getPageCache();
		int maxSupColumnSize = this.getMaxSupplierColumnSize();

		// For each row, supplier keys are collected as strings. Each cached column is then set
		// true only when its supplier id is among them.
		DynamicObjectCollection entryCols = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		DynamicObject col,supplier;
		for (int i = 0; i < entryCols.size(); i++) {
			col = entryCols.get(i);
			DynamicObjectCollection supCols = col.getDynamicObjectCollection("supplier");
			if (null != supCols) {
				/**
				 * 动态供应商
				 */
				Map<String, Object> supplierIDMap = new HashMap<>(16);
				for (int j=0; j<supCols.size(); j++) {
					supplier = supCols.get(j);
					// 多选基础资料行的第二个属性为供应商对象
					DynamicObject obj = (DynamicObject) supplier.get(1);
					if (obj != null) {
						supplierIDMap.put(String.valueOf(obj.getPkValue()), supplier);
					}
				}
				
				for (int size = 1; size <= maxSupColumnSize; size++) {
					String supColumnKey = "supplier" + size;
					
					String supIdStr = cache.get(supColumnKey);
					if (null != supIdStr) {
						boolean isSelect = false;
						if (null != supplierIDMap.get(supIdStr)) {
							isSelect = true;
						}
						
						getModel().setValue(supColumnKey, isSelect, i);
					}
				}
			}
		}
	}
    
    /**
	 * 由动态表单绑定实体自定赋值
	 * 
	 * @return 动态表单绑定实体最大供应商同行数
	 */
	protected int getMaxSupplierColumnSize() {
		// Upper bound for the supplierN column keys scanned by every column loop here; subclasses
		// can override it.
		return 20;
	}
	
	public Set<String> getModelSupEntityKey(){
		// A new set is built on each call, so callers can change it without affecting later calls.
		Set<String> supEntityKey = new HashSet<>();
		supEntityKey.add("src_project");
		supEntityKey.add("src_invitesupplier");
		supEntityKey.add("src_bidpublish");
		return supEntityKey;
	}
	
	/**
	 * 获取从业务关系获取的邀请供应商
	 * 
	 * @param billObj
	 */
	public Set<Long> getSourceSupplierIds(DynamicObject billObj) {
		String entityName = billObj.getDataEntityType().getName();
		if(!PdsCommonUtils.isValidBillType(entityName)) {
			return null;
		}


		// Only a project with a source or source-apply reference asks SrcProjectBotpSupplier to
		// fill the context with source supplier rows.
		if ("src_project".equals(entityName) && (null != billObj.get("source") || null != billObj.get("srcapply"))) {
			ExtPluginContext context = new ExtPluginContext();
			context.setProjectObj(billObj);

			SrcProjectBotpSupplier projectBotpSupplier = new SrcProjectBotpSupplier();
			projectBotpSupplier.getSourceSupliers(context);

			if (null != context.getSourceObjs() && context.getSourceObjs().size() > 0) {
				// 分录为多选基础资料时取其ID
				if (null != context.getEntryEntityId() && context.getEntryEntityId().equals("entry")) {
					return context.getSourceObjs().stream().map(e -> e.getLong("fbasedataid.id"))
							.collect(Collectors.toSet());
				}
				// Otherwise the id is read from each source row's supplier field.
				return context.getSourceObjs().stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
			}
		}

		// Null rather than an empty set is returned here; callers check for null before using the
		// result.
		return null;
	}
}
