/*
 * Copies the region fields viefrom and vieto from a re-bid bill's entry rows onto the matching
 * purchase-list rows. Matching uses the project, the turn and the purchase-list id, and only rows
 * with a supplier set are updated.
 */
package kd.scm.src.formplugin.vie;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 
 * 竞价再次确价处理 分录含区域字段时，更新采购清单的区域字段
 *
 */
public class SrcVieAgainConfirmRegionHandler implements ISrcVieAgainConfirmHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(DynamicObject billObj) {
		updatePurlistVieRegion(billObj);
	}

	/**
	 * 采购清单更新区域协议信息
	 * 
	 * @param billObj
	 */
	private void updatePurlistVieRegion(DynamicObject billObj) {
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// No entry rows means nothing to copy.
		if (null == rows || rows.size() == 0)
			return;
		// If the entry type has no viefrom property, the bill has no region fields and is left
		// alone.
		if (null == rows.get(0).getDataEntityType().getProperties().get("viefrom"))
			return;
		// Maps each purchase-list id to its first entry row. If purlist 10 appears twice, only the
		// first row's viefrom and vieto are used.
		Map<Long, DynamicObject> valueMap = rows.stream()
				.collect(Collectors.groupingBy(e -> e.getLong("purlist.id"),
						Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		long projectId = billObj.getLong("project.id");
		String turns = billObj.getString("turns");
		// 查询采购清单
		// 项目、轮次过滤
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("turns", "=", turns);
		qfilter.and("purlist", "in", valueMap.keySet());
		// supplier > 0 limits the update to rows that already have a supplier assigned.
		qfilter.and("supplier", ">", 0L); // 中标候选人
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7",
				"purlist.id,viefrom,vieto", qfilter.toArray());
		if (purlistObjs.length == 0)
			return;
		for (DynamicObject purlistObj : purlistObjs) {
			long purlistId = purlistObj.getLong("purlist.id");
			DynamicObject valueObj = valueMap.get(purlistId);
			if(null != valueObj) {
				purlistObj.set("viefrom", valueObj.get("viefrom"));
				purlistObj.set("vieto", valueObj.get("vieto"));
			}
		}
		// Saves every loaded purchase-list row, including any not found in the map and therefore
		// left unchanged.
		PdsCommonUtils.saveDynamicObjects(purlistObjs);
	}

}
