/*
 * Form plugin that fills the bid region grid for a re-bid, with one row per purchase list line
 * quoted in the current round. Each row takes one bound from the best quote and the other bound
 * from the previous round's region. Before binding, createEntryEntity combines getOptimalValue and
 * getPreviousValue, keyed by purlist id, into the grid. Then the viefrom and vieto columns are
 * relabelled for the project's pattern and tax type. The getters read viepattern, vietype, taxtype
 * and decisiontype from the project, so the project reference must be set.
 */
package kd.scm.src.formplugin.vie;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 重新竞价-供应商竞价单表单插件
 */
public class SrcVieAgainRegionPlugin extends AbstractFormPlugin{


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The grid is built before the titles are set; both run on every bind.
		this.createEntryEntity();
		// 设置竞价区间列名
		this.setVieRegionTitle();
	}
	
	private void createEntryEntity() {
		QFilter qfilter = this.getQFilter();
		// Rows are ordered by purlist id, so grid rows follow that order after distinct. With no
		// matching rows the method returns before the grid is cleared.
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilter.toArray(), "purlist.id");
		if (rows.size() == 0) {
			return;
		}
		List<Long> purlistIds = rows.stream().map(e -> e.getLong("purlist.id")).distinct().collect(Collectors.toList());
		// regionField picks which bound the best quote fills; the other bound comes from the
		// previous round's row.
		String valueField = PdsVieHelper.getVieValueField(this.getViePattern(), this.getTaxType());
		String regionField = PdsVieHelper.getVieRegionField(this.getViePattern(), this.getVieType());
		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
		model.deleteEntryData("entryentity");
		Map<Long, DynamicObject> purlistMap = this.getOptimalValue();
		Map<Long, DynamicObject> previousMap = this.getPreviousValue();
		TableValueSetter ts = new TableValueSetter(new String[0]);
		int index = 0;
		for (long purlistId : purlistIds) {
			// Every purlist id gets a row. Lines without a best quote keep only the purlist, and
			// neither bound is filled.
			ts.set("purlist", purlistId, index);
			DynamicObject purlistObj = purlistMap.get(purlistId);
			DynamicObject previousObj = previousMap.get(purlistId);
			if (null != purlistObj) {
				// If the best quote fills viefrom, vieto is kept from the previous round;
				// otherwise regionField is filled and viefrom is kept.
				if ("viefrom".equals(regionField)) {
					ts.set(regionField, purlistObj.get(valueField), index);
					if (null != previousObj) {
						ts.set("vieto", previousObj.get("vieto"), index);
					}
				} else {
					ts.set(regionField, purlistObj.get(valueField), index);
					if (null != previousObj) {
						ts.set("viefrom", previousObj.get("viefrom"), index);
					}
				}
			}
			index ++;
		}
		// All rows are created in one batch from the values collected by index.
		model.batchCreateNewEntryRow("entryentity", ts);
	}
	
	/**
	 * 重新设置竞价下限、上限的字段标题
	 */
	private void setVieRegionTitle() {
		// Unlike getViePattern, a blank pattern is passed on as is here, with no default of "1".
		String viePattern = this.getModel().getDataEntity().getString("project.viepattern");
		String taxType = this.getModel().getDataEntity().getString("project.taxtype");
		Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);
		
		// 竞价下限
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
		Map<String, Object> map = new HashMap<>();
		map.put("zh_CN", viePatternTitleMap.get("viefrom"));
		// Only the zh_CN header text is set for each column.
		entryGrid.setColumnProperty("viefrom", "header", map);
		
		// 竞价上限
		map = new HashMap<>();
		map.put("zh_CN", viePatternTitleMap.get("vieto"));
		entryGrid.setColumnProperty("vieto", "header", map);
	
	}

	/**
	 * 按供应商报价行，得到最优值
	 */
	private Map<Long, DynamicObject> getOptimalValue() {
		// 获取供应商报价行
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(this.getModel().getDataEntity().getDynamicObject("project")));
        // Quotes are taken from every round of the project, filtered only by opened or closed
        // entry status and a real supplier.
        List<String> statusList = Arrays.asList(ProjectStatusEnums.OPENED.getValue(), ProjectStatusEnums.CLOSED.getValue());
		qfilter.and("entrystatus", "in", statusList);
		qfilter.and("supplier", ">", 0L);
		String selectFields = "id,suppliertype,supplier,purlist.id,price,taxprice,vieratio,viediffer";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qfilter.toArray());
		if (rows.size() == 0) {
			return Collections.emptyMap();
		}
		// This value field also depends on decision type, unlike the two-argument form used in
		// createEntryEntity.
		String valueField = PdsVieHelper.getVieValueField(this.getViePattern(), this.getTaxType(), this.getDecisionType());
		Map<Long, DynamicObject> purlistMap = new HashMap<>(rows.size());
		// Sorted by purlist id, then by value; toList keeps that order, so get(0) is the lowest
		// value per line. With values 5 and 8 on one line, "A" picks 5.
		if ("A".equals(this.getVieType())) {
			purlistMap = rows.stream()
					.sorted(Comparator.comparing((DynamicObject e) -> e.getLong("purlist.id")).thenComparing((e) -> e.getBigDecimal(valueField)))
					.collect(Collectors.groupingBy((e) -> e.getLong("purlist.id"), Collectors.collectingAndThen(Collectors.toList(), (value) -> {
						return value.get(0);
					})));
		} else {
			// reversed() reverses the whole comparator, so each group starts with its largest
			// value: 8 in the example above.
			purlistMap = rows.stream()
					.sorted(Comparator.comparing((DynamicObject e) -> e.getLong("purlist.id")).thenComparing((e) -> e.getBigDecimal(valueField)).reversed())
					.collect(Collectors.groupingBy((e) -> e.getLong("purlist.id"), Collectors.collectingAndThen(Collectors.toList(), (value) -> {
						return value.get(0);
					})));
		}
		return purlistMap;
	}
	
	/**
	 * 获取上一轮竞价的区间值
	 * 
	 * @return
	 */
	private Map<Long, DynamicObject> getPreviousValue() {
		QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(this.getModel().getDataEntity().getDynamicObject("project")));
		qfilter.and("turns", "=", this.getModel().getDataEntity().getString("turns"));
		qfilter.and("supplier", ">", 0L);
		String selectFields = "id,purlist.id,vieratio,viediffer,viefrom,vieto";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qfilter.toArray());
		if (rows.size() == 0) {
			return Collections.emptyMap();
		}
		// The query sets no order, so the row kept for a purlist id with several quotes is simply
		// the first one returned.
		Map<Long, DynamicObject> purlistMap = rows.stream()
				.collect(Collectors.groupingBy((e) -> e.getLong("purlist.id"), Collectors.collectingAndThen(Collectors.toList(), (value) -> {
					return value.get(0);
				})));
		return purlistMap;
	}
	
	private String getViePattern() {
		DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
		String viePattern = projectObj.getString("viepattern");
		if (StringUtils.isBlank(viePattern)) {
			// A blank pattern defaults to "1" before choosing value and region fields.
			viePattern = "1";
		}
		return viePattern;
	}

	private String getVieType() {
		DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
		return projectObj.getString("vietype");
	}

	private String getTaxType() {
		DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
		return projectObj.getString("taxtype");
	}
	
	private String getDecisionType() {
		DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
		return projectObj.getString("decisiontype");
	}
	
	/**
	 * 当前轮次供应商报价行的过滤条件
	 * @return
	 */
	private QFilter getQFilter() {
		QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(this.getModel().getDataEntity().getDynamicObject("project")));
		// Matches quote rows for the round stored on this form, excluding rows without a supplier.
		qfilter.and("turns", "=", this.getModel().getDataEntity().getString("turns"));
		qfilter.and("supplier", ">", 0L);
        return qfilter;
	}
	
}
