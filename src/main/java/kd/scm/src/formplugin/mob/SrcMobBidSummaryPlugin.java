/*
 * Builds the bid-open summary entry for a project as rows created in memory, not loaded from the
 * database. getData tallies, per package and per property supplied by SrcBidSummaryUtils,
 * enrolment rows from src_enrollsupplier and valid rows from src_bidopensupplier. It then emits
 * one row per package that is "0" or is listed in src_bidopenpackage for the project. setData
 * passes the view's model, suffix and entry key to SrcBidSummaryUtils for summing and display.
 */
package kd.scm.src.formplugin.mob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.src.common.util.SrcBidSummaryUtils;

public class SrcMobBidSummaryPlugin implements IPdsMobDataHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void initContext(PdsMobDataContext context) {
		context.setSuffix("_bidsummary");
		// The entry key becomes entry_bidsummary.
		context.setEntryEntity("entry" + context.getSuffix());
	}
	
	@Override
	public void getData(PdsMobDataContext context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        if (projectId == 0) {
            return;
        }
        // 属性集合
        List<String> propertys = new ArrayList<>(10);		
        // The same property list drives the counting, the row type and the row values, so all
        // three stay aligned.
        SrcBidSummaryUtils.setPropertys(propertys);
        // key: 分包_动作, value: 数量
        Set<String> packageSet = new HashSet<>();
        Map<String, Integer> summaryMap = new HashMap<>();
        // Both entities add into one shared set and map, so a package seen in either source gets a
        // row.
        summaryByBillId("src_enrollsupplier", projectId, packageSet, summaryMap, propertys);
        summaryByBillId("src_bidopensupplier", projectId, packageSet, summaryMap, propertys);
        // If either collection is empty, getData returns and no rows are set on the context.
        if (packageSet.isEmpty() | summaryMap.isEmpty()) {
            return;
        }
        // 本次开标包
        Set<String> bidopenPackageIds = new HashSet<>();
        QFilter filters = new QFilter("billid", "=", projectId);
        DynamicObjectCollection bidopenpackageCols = QueryServiceHelper.query("src_bidopenpackage", "package", filters.toArray());
        if (null != bidopenpackageCols) {
            bidopenPackageIds = bidopenpackageCols.stream().map(row -> row.getString("package")).collect(Collectors.toSet());
        }
        List<DynamicObject> resultRows = new ArrayList<>(packageSet.size());
        DynamicObjectType rowType = buildRowType(propertys);
        for (String packageId : packageSet) {
            // Package "0" is always kept; any other package is kept only if it is among this
            // project's src_bidopenpackage packages.
            if (!StringUtils.equals("0", packageId) && !bidopenPackageIds.contains(packageId)) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            row.set("package", packageId);
            for (String property : propertys) {
                String key = packageId + "_" + property;
                Integer count = summaryMap.get(key);
                // Missing tallies become 0, e.g. a package seen only in src_enrollsupplier gets 0
                // for every property except isenroll.
                row.set(property, null != count ? count : 0);
            }
            resultRows.add(row);
        }
        if (!resultRows.isEmpty()) {
            context.setRows(resultRows.toArray(new DynamicObject[0])); 
        }
	}

	@Override
	public void setData(PdsMobDataContext context) {
		SrcBidSummaryUtils.summaryAndDisplay(context.getView().getModel(), context.getSuffix(), context.getEntryEntity());
	}
	
	/**
	 * Adds one entity's rows, ordered by package, to the running tallies keyed as
	 * packageId_property. From src_enrollsupplier only isenroll is counted, and each row adds 1.
	 * From src_bidopensupplier every other property is counted, and a row adds 1 only when
	 * SrcBidSummaryUtils.isValid accepts it for that property. For example, two bid-open rows of
	 * package 123 with one valid for property x give 123_x = 1.
	 */
	private void summaryByBillId(String entityName, long billId, Set<String> packageSet, Map<String, Integer> summaryMap, 
			List<String> propertys) {
		QFilter qFilter = new QFilter("billid", "=", billId);
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, true);
		DynamicObjectCollection objs = QueryServiceHelper.query(entityName, selectFields, new QFilter[] {qFilter}, "package");
		if (null == objs || objs.size() == 0) {
			return;
		}
		for (DynamicObject obj : objs) {
			String packageId = SrcBidSummaryUtils.getPackageId(obj, billId);
			// Rows with no resolvable package id join neither the package set nor the tallies.
			if (null == packageId) {
				continue;
			}
			packageSet.add(packageId);
			for (String property : propertys) {
				if ("isenroll".equals(property) && "src_bidopensupplier".equals(entityName)) {
					continue;
				}
				if (!"isenroll".equals(property) &&  "src_enrollsupplier".equals(entityName)) {
					continue;
				}
				String keyProperty = packageId + "_" + property;
				int count = summaryMap.getOrDefault(keyProperty, 0);	
				boolean isValid = ("src_enrollsupplier".equals(entityName)) ? true : SrcBidSummaryUtils.isValid(property, obj);
				summaryMap.put(keyProperty, count + (isValid ? 1 : 0));
			}
		}
	}
	
	/**
	 * The row type holds package as a String plus one Integer property per name, each defaulting
	 * to "0".
	 */
	private static DynamicObjectType buildRowType(List<String> propertys) {
		DynamicObjectType type = new DynamicObjectType("src_bidopen_summary_row");
		type.registerProperty("package", String.class, "", false);
		for (String property : propertys) {
			type.registerProperty(property, Integer.class, "0", false);
		}
		return type;
	}

}
