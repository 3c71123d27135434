/*
 * Adapts the parent purchase-list import to a template without the purlist column. It colours
 * required headers, offers a fixed supplier-type dropdown, turns row values into cell text, and
 * sets which columns identify and group rows. Most steps call the parent first and then adjust its
 * result. addUniqueColumn and setColumnTitleColor do not call the parent at all.
 */
package kd.scm.src.formplugin.edit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.src.common.enums.SrcSupplierTypeEnum;

import org.apache.poi.ss.usermodel.CellStyle;

public class SrcDireAndComImportEdit extends SrcPurListImportEdit {

	@Override
	protected void setColumn(ExcelDataEntity excelData) {
		super.setColumn(excelData);
		// Works on a copy and sets it back; removing a key that is absent changes nothing.
		List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
		newColumnKeyList.remove("purlist");
		excelData.setColumnKeyList(newColumnKeyList);
	}

	@Override
	protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
		CellStyle style = getCellStyle(excelDataEntity);
		// An IOException on one column is logged and the loop goes on, so the other required
		// headers are still styled.
		for (int colIndex : mustInputIndexList) {
			try {
				excelDataEntity.setStyle(0, 0, colIndex, style, 4000);
			} catch (IOException e) {
				BizLog.log(e.getMessage());
			}
		}
	}

	@Override
	protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
		super.addCellRangeList(cellRangeListMap);
		List<String> supTypeList = new ArrayList<>();
		// suppliertype 供应商类型下拉可选值
		supTypeList.add(SrcSupplierTypeEnum.SRC_SUPPLIER.getName());
		supTypeList.add(SrcSupplierTypeEnum.SRC_SUPPLIER_TMP.getName());
		supTypeList.add(SrcSupplierTypeEnum.BOS_USER.getName());
		supTypeList.add(SrcSupplierTypeEnum.BD_SUPPLIER.getName());
		// Put after the parent's entries, so this list replaces any suppliertype list the parent
		// added.
		cellRangeListMap.put("suppliertype", supTypeList);
	}
	
	@Override
	public Object getRowVal(DynamicObject col, String column, int index) {
		Object val = "";
		Object columnVal = null;
		try {
			// If reading the property throws, the error is logged and columnVal stays null for the
			// checks below.
			columnVal = col.get(column);
		} catch (Exception e) {
			BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s。", "SrcDireAndComImportEdit_6", "scm-src-formplugin", new Object[0]), e.getMessage()));
		}
		// Dates are tested first, so a Date in any column becomes year-month-day text before the
		// column name is considered.
		if (columnVal instanceof Date) {
			Date cellVal = (Date) columnVal;
			val = DateUtil.date2str(cellVal, "yyyy-MM-dd");
		} else if ("suppliertype".equals(column)) {
			// The stored dropdown value is written as its name, matching the choices offered in
			// addCellRangeList.
			val = getSupTypeVal(String.valueOf(columnVal));
		} else if (column.equals("bidmaterial")) {
			if ( columnVal == null ) {
				val = "";
				return val;
			}
			// A chosen material is written as its id, and an empty one as an empty string.
			val = ((DynamicObject) columnVal).get("id");
		} else {
			val = super.getRowVal(col, column, index);
		}
		return val;
	}

	private Object getSupTypeVal(String val) {
		String supTypeVal = SrcSupplierTypeEnum.getNameByValue(val);//下拉框值转换为名称
		return supTypeVal;
	}
	@Override
	protected void addUniqueColumn(List<String> uniqueColumnList) {
		// Does not call super, so only these three keys are added here.
		uniqueColumnList.add("materialnane");
		uniqueColumnList.add("supplier");
		uniqueColumnList.add("suppliername");
	}
	
	@Override
	protected String getGroupVal(DynamicObject col, String pro) {
		if ("bidmaterial".equals(pro)) {
			DynamicObject proVal = col.getDynamicObject(pro);
			if (null != proVal) {
				// Rows are grouped by material id; a missing material falls back to the parent's
				// grouping.
				return String.valueOf(proVal.get("id"));
			}
		}
		return super.getGroupVal(col, pro);
	}
	
	@Override
	protected Object getVal(String srcProp, int rownum, Object v, StringBuilder msg) {
		return super.getVal(srcProp, rownum, v, msg);
	}

	@Override
	protected List<String> unVirtual() {
		List<String> unVirtual = super.unVirtual();
		// Appended to the list the parent returns, and that same list object is returned.
		unVirtual.add("bidmaterial");
		unVirtual.add("supplier");
		return unVirtual;
	}

}
