/*
 * Builds the per-project supplier lookups that a purchase quotation summary report needs, then
 * regroups the report rows with them. doTransform reads the bill ids from the shared
 * SrcProjectRptParam and loads two kinds of data: confirmed bid-opening suppliers merged with
 * winning purchase-list suppliers, keyed by project id, and decision-summary suppliers keyed by
 * project, package and supplier. It stores both maps back on the same param object.
 * SrcProjectSumGroupReduceFunction then receives that param, so the maps must be set before
 * reduceGroup is called.
 */
package kd.scm.src.formplugin.report.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scm.src.common.util.SrcProjectRptUtil;

/**
 * 采购报价情况表-自定义查询维度
 *
 */
public class SrcProjectSumRptCols implements IDataXTransform{
	/**
	 * Shared with the reduce function; it carries the bill ids in and the supplier maps out.
	 */
	private SrcProjectRptParam rptParam;
	
	public SrcProjectSumRptCols(SrcProjectRptParam rptParam, ReportDataCtx ctx){
		this.rptParam = rptParam;
	}
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		Set<Long> billIds = rptParam.getBillIds();
		// With no bill ids, the rows are returned ungrouped and neither map is set on the param.
		if(billIds.size() > 0) {
			Map<String, List<DynamicObject>> projectSupplierMap = getInviteProjectSupplierMap(billIds);
			rptParam.setProjectSupplierMap(projectSupplierMap);
			// The decision map is loaded and set only when at least one project has suppliers;
			// otherwise the param keeps whatever decision map it already held.
			if(projectSupplierMap.size() > 0) {
				Map<String, DynamicObject> decisionProjectSupplierMap = getDecisionProjectSupplierMap(billIds);
				rptParam.setDecisionSupplierMap(decisionProjectSupplierMap);
			}
			srcData = srcData.reduceGroup(new SrcProjectSumGroupReduceFunction(rptParam, srcData.getRowMeta()));	
		}
		return srcData;
	}
	
	private Map<String, List<DynamicObject>> getInviteProjectSupplierMap(Set<Long> billIds){
		Map<String, List<DynamicObject>> projectSupplierMap = new HashMap<>(billIds.size());
		// Only confirmed bid-opening supplier rows (isconfirm = "1") of the selected projects are
		// loaded here.
		QFilter filter = new QFilter("billid", "in", billIds);
		filter.and("isconfirm", "=", "1");
    	DynamicObject[] tenderSupplierObjs = BusinessDataServiceHelper.load("src_bidopensupplier", "package,suppliertype,supplier,billid", filter.toArray());
    	for(DynamicObject supplierObj : tenderSupplierObjs) {
    		// Keys are project ids as strings, so later lookups must use String.valueOf of the id
    		// rather than the Long.
    		String projectId = String.valueOf(supplierObj.get("billid.id"));
    		List<DynamicObject> supObjList = projectSupplierMap.get(projectId);
    		if(null == supObjList) {
    			supObjList = new ArrayList<>();
    		}
    		supObjList.add(supplierObj);
    		projectSupplierMap.put(projectId, supObjList);
    	}
    	Map<String, List<DynamicObject>> quickSupplierMap = getQuickSupplierMap(billIds);
    	// putAll replaces whole entries, so a project present in both maps ends up with only its
    	// purchase-list suppliers.
    	projectSupplierMap.putAll(quickSupplierMap);
    	return projectSupplierMap;
	}
	
	private Map<String, List<DynamicObject>> getQuickSupplierMap(Set<Long> billIds){
		Map<String, List<DynamicObject>> projectSupplierMap = new HashMap<>(billIds.size());
		QFilter filter = new QFilter("project", "in", billIds);
		filter.and("supplier", ">", 0L);
		filter.and("billtype", "=", "1");	//中标
    	DynamicObject[] purlistSupplierObjs = BusinessDataServiceHelper.load("src_purlistf7", "package,suppliertype,supplier,project", filter.toArray());
    	Set<String> packageSupKeySet = new HashSet<>(8);
    	for(DynamicObject supplierObj : purlistSupplierObjs) {
    		String projectId = String.valueOf(supplierObj.get("project.id"));
    		List<DynamicObject> supObjList = projectSupplierMap.get(projectId);
    		if(null == supObjList) {
    			supObjList = new ArrayList<>();
    		}
    		StringBuilder groupKey = new StringBuilder();
    		Long packageId = supplierObj.getLong("package.id");
    		String managetype = supplierObj.getString("project.managetype");
    		// Only when managetype is "2" does the package take part in the key. For project 100
    		// with managetype "1", rows for packages 7 and 8 with supplier 55 both become
    		// "100_0_55", and only the first is kept.
    		if(!"2".equals(managetype)) {
    			packageId = 0L;
    		}
    		groupKey.append(projectId).append("_").append(packageId).append("_").append(supplierObj.get("supplier.id"));
    		// Set.add returns false for a key already seen, which drops the repeated project,
    		// package and supplier combination.
    		if(packageSupKeySet.add(groupKey.toString())) {
    			supObjList.add(supplierObj);
    			projectSupplierMap.put(projectId, supObjList);
    		}
    	}
    	return projectSupplierMap;
	}
	
	private Map<String, DynamicObject> getDecisionProjectSupplierMap(Set<Long> billIds){
		QFilter filter = new QFilter("project", "in", billIds);
		List<String> openStatus = new ArrayList<>(2);
		openStatus.add("9");	//定标
		openStatus.add("A");	//中标
		// Restricts the load to projects whose open status is "9" or "A".
		filter.and("project.openstatus", "in", openStatus);
		Set<String> selectFields = SrcProjectRptUtil.getSupplierGroupFields();
		selectFields.add("project");
    	DynamicObject[] tenderSupplierObjs = BusinessDataServiceHelper.load("src_decisionsumsup", String.join(",", selectFields), filter.toArray());
    	Map<String, DynamicObject> decisionSupplierMap = new HashMap<>(tenderSupplierObjs.length);
    	for(DynamicObject supplierObj : tenderSupplierObjs) {
    		String managetype = supplierObj.getString("project.managetype");
    		StringBuilder groupKey = new StringBuilder();
    		String projectId = String.valueOf(supplierObj.get("project.id"));
    		Long packageId = supplierObj.getLong("package.id");
    		if(!"2".equals(managetype)) {
    			packageId = 0L;
    		}
    		// Builds the same project_package_supplier key as the purchase-list map, with package
    		// 0 unless managetype is "2", so the two can be matched. When a key repeats, the later
    		// row overwrites the earlier one.
    		groupKey.append(projectId).append("_").append(packageId).append("_").append(supplierObj.get("supplier.id"));
    		decisionSupplierMap.put(groupKey.toString(), supplierObj);
    	}
    	return decisionSupplierMap;
	}

}
