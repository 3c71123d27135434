/*
 * Adapts the generic bill Excel export and import to the score_entry entry. The export turns index
 * attributes, enums and booleans into display text and rounds decimals per column. The import only
 * updates existing rows whose detailid matches and whose task is not yet scored; only note, value
 * and detailid cells yield values, and note is capped at 255 characters. detailid is added both as
 * a unique column and as an extra column key. The header marks it and the required value column
 * with red text on grey. beforeDoOperation cancels every operation and runs the export for
 * "export".
 */
package kd.scm.src.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.BizLog;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.enums.SrcPropertyEnum;
import kd.scm.src.common.enums.SrcScoreMethodEnum;
import kd.scm.src.common.enums.SrcScoreTypeEnum;
import kd.scm.src.common.enums.SrcVetoEnum;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 评分分录导出导入插件
 * 
 */
public class SrcScoreExportEdit extends AbstractBillImportEdit {

	@Override
	protected void addUniqueColumn(List<String> uniqueColumnList) {
		super.addUniqueColumn(uniqueColumnList);
		// detailid is appended after the base unique columns; isImport later compares it with the
		// target row's detailid.
		uniqueColumnList.add("detailid");
	}

	@Override
	protected String getBdPro(String column) {
		if (Objects.equals(column, "index")) {
			return "INDEX_DEFAULT";
		}
		return super.getBdPro(column);
	}

	@Override
	protected void setColumn(ExcelDataEntity excelDataEntity) {
		super.setColumn(excelDataEntity);
		/**
		 * 列初始化为系统默认列，不包含“detailid”。
		 * 需补充该列，以使后续业务逻辑支持。
		 */
		List<String> columnKeys = new ArrayList<String>(excelDataEntity.getColumnKeyList());
		columnKeys.add("detailid");
		excelDataEntity.setColumnKeyList(columnKeys);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册上传监听
		Toolbar toolBar = this.getControl("tbmain");
		if (null != toolBar) {
			// The upload listener is added only when the tbmain toolbar exists on the form.
			toolBar.addUploadListener(this);
		}
	}

	@Override
	protected Object getVal(String column, int index, Object val, StringBuilder msg) {
		// Only note, value and detailid yield values; every other column returns null.
		switch (column) {
			case "note":
				if (Objects.isNull(val)) {
					return null;
				}
				String note = val.toString();
				// The limit is checked with String.length(), in chars; a longer note appends a
				// message with the property's display name and a newline, and yields null.
				if (note.length() > 255) {
					IDataEntityProperty pro = findPro(column);
					msg.append(String.format(
							ResManager.loadKDString("属性“%1$s”长度不能超过255字节。", "SrcScoreExportEdit_0",
									"scm-src-formplugin", new Object[0]),
							pro.getDisplayName()));
					msg.append('\n');
					return null;
				}
				return super.getVal(column, index, val, msg);
			case "value":
				return super.getVal(column, index, val, msg);
			case "detailid":
				return super.getVal(column, index, val, msg);
			default:
				return null;
		}
	}

	@Override
	protected boolean isAddNew() {
		return false;
	}

	@Override
	protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg,
			Map<String, Object> importDataMap) {
		// With no matched row index the spreadsheet row is skipped, in line with isAddNew
		// returning false.
		if (Objects.isNull(updateRowIndex)) {
			return false;
		}
		if (isUpdate) {
			DynamicObject row = getModel().getEntryRowEntity("score_entry", updateRowIndex);
			// Compared as strings: a missing detailid cell becomes "null" through String.valueOf
			// and so never matches a stored id.
			if (Objects.equals(row.getString("detailid"), String.valueOf(importDataMap.get("detailid")))) {
				if (Objects.equals(SrmScoreStatusEnum.SCORED.getValue(), row.getString("bizstatus"))) {
					// The placeholder is filled with a newline, so each rejected row's message
					// ends on its own line.
					rowMsg.append(String.format(
							ResManager.loadKDString("任务状态为已评标，不能导入%1$s。", "SrcScoreExportEdit_1",
									"scm-src-formplugin", new Object[0]),
							"\n"));
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 信息头设置
	 * 
	 * @param excelDataEntity
	 * @param model
	 * @throws IOException
	 */
	@Override
	protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
		// Only score_entry.value is treated as required.
		Map<String, String> mustInputProMap = new HashMap<>(8);
		mustInputProMap.put("score_entry.value", ResManager.loadKDString("评分分录.评估值", "SrcScoreExportEdit_2",
				"scm-src-formplugin", new Object[0]));
		List<String> columnTitleList = new ArrayList<>();
		Integer rowCount = 0;
		List<Integer> mustInputIndexList = new ArrayList<>();
		Map<String, String> proMap = PdsMetadataUtil.getProMap(excelDataEntity.getEntityKey(), false);
		// The metadata map has no title for detailid, so one is added in the same "entry.field"
		// form the other titles use.
		proMap.put("score_entry.detailid", ResManager.loadKDString("评分分录.明细ID", "SrcScoreExportEdit_3",
				"scm-src-formplugin", new Object[0]));
		for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
			String column = excelDataEntity.getColumnKeyList().get(i);
			// The fallback title starts with a dot, so splitting it gives an empty first part and
			// the text after the dot as the column title.
			String proName = proMap.getOrDefault(excelDataEntity.getEntryKey() + '.' + column,
					ResManager.loadKDString(".未定义", "SrcScoreExportEdit_4", "scm-src-formplugin", new Object[0]));
			// 属性值为空，则不显示该字段
			if (StringUtils.isBlank(proName)) {
				// A skipped column does not advance rowCount, so the recorded indices count only
				// the columns that get a title.
				continue;
			}
			StringBuilder headTitileSb = new StringBuilder();
			String configKey = this.getEntryKey() + '.' + column;
			// 判断是否为必录项，如果是必录项，此处做标注显示
			if (null != mustInputProMap.get(configKey)) {
				headTitileSb.append('*');
				// rowCount is this column's position in the title list, which is what
				// setColumnTitleColor styles.
				mustInputIndexList.add(rowCount);
			} else if ("detailid".equals(column)) {
				// 明细ID进行标注显示
				headTitileSb.append(ResManager.loadKDString("*(勿改勿删)", "SrcScoreExportEdit_5",
						"scm-src-formplugin", new Object[0]));
				mustInputIndexList.add(rowCount);
			}

			String[] proNames = proName.split("\\.");
			// Only the field part after the first dot is shown, e.g. "Entry.Value" gives "Value".
			headTitileSb.append(proNames[1]);
			if (excelDataEntity.isAddColumnKeyToHeader()) {
				// With the flag set, the key is appended as a marker, e.g. "Value${value}".
				headTitileSb.append("${");
				headTitileSb.append(column);
				headTitileSb.append('}');
			}
			columnTitleList.add(headTitileSb.toString());
			rowCount++;
		}
		// 设置信息头
		excelDataEntity.setExcelHeader(columnTitleList);
		// 表头设置颜色
		setColumnTitleColor(excelDataEntity, mustInputIndexList);
	}

	@Override
	protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
		// SRM模板设置表头颜色
		CellStyle style = getCellStyle(excelDataEntity);
		for (Integer integer : mustInputIndexList) {
			int colIndex = integer;
			// Index 0 is skipped, so the first column is never styled even when it is marked.
			if (colIndex > 0) {
				try {
					excelDataEntity.setStyle(0, 0, colIndex, style, 4000);
				} catch (IOException e) {
					// A style failure is only logged, and the loop goes on with the next column.
					BizLog.log(e.getMessage());
				}
			}
		}
	}

	@Override
	protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
		// A new style is built on each call: solid 25% grey fill with a red font.
		CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setAlignment(HorizontalAlignment.GENERAL);
		Font f = excelDataEntity.getWorkbook().createFont();
		f.setColor(IndexedColors.RED.getIndex());
		style.setFont(f);
		return style;
	}

	private BigDecimal setScale(BigDecimal columnVal, String column) {
		// Any zero, whatever its scale, exports as plain 0; other values are rounded half-up, e.g.
		// score 1.23456 becomes 1.2346.
		if (columnVal.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return columnVal.setScale(getScale(column), RoundingMode.HALF_UP);
	}

	/**
	 * 根据字段获取小数位数
	 * 
	 * @param column 字段
	 * @return 小数位数
	 */
	protected int getScale(String column) {
		int scale;
		// Score columns keep 4 places and weight and threshold columns keep 2, e.g. indexweight
		// 33.335 becomes 33.34; every other column keeps 6.
		switch (column) {
			case "score":
			case "scorerscore":
			case "sysscore":
				// 小数点位数处理
				scale = 4;
				break;
			case "indexweight":
			case "threshold":
			case "scorerweight":
				scale = 2;
				break;
			default:
				scale = 6;
				break;
		}
		return scale;
	}

	/**
	 * 重写获取行数据值
	 * 
	 * @param col
	 * @param column
	 * @param index
	 * @return
	 */
	@Override
	public Object getRowVal(DynamicObject col, String column, int index) {
		// val starts as an empty string, so a column whose index object is null exports an empty
		// cell.
		Object val = "";
		Object columnVal = null;
		if ("project".equals(column)) {
			DynamicObject project = col.getDynamicObject(column);
			if (project != null) {
				val = project.get("bidname");
			}
		} else if ("indextype".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (null == indexObj) {
				return "";
			}
			val = indexObj.getString("indextype.name");
		} else if ("index".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject(column);
			if (indexObj != null) {
				val = indexObj.get("index");
			}
		} else if ("scoremethod".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				val = SrcScoreMethodEnum.getMessageByCode(indexObj.getString("scoremethod"));
			}
		} else if ("indexscore".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				// Trailing zeros are stripped and plain notation kept, e.g. 10.00 exports as "10"
				// rather than 1E+1.
				val = indexObj.getBigDecimal("score").stripTrailingZeros().toPlainString();
			}
		} else if ("property".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				val = SrcPropertyEnum.getMessageByCode(indexObj.getString("property"));
			}
		} else if ("scoretype".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				val = SrcScoreTypeEnum.getMessageByCode(indexObj.getString("scoretype"));
			}
		} else if ("isdeduct".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				if (indexObj.getBoolean("isdeduct")) {
					val = ResManager.loadKDString("是", "SrcScoreExportEdit_6", "scm-src-formplugin", new Object[0]);
				} else {
					val = ResManager.loadKDString("否", "SrcScoreExportEdit_7", "scm-src-formplugin", new Object[0]);
				}
			}
		} else if ("indexclass".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				val = indexObj.getString("indextype.name");
			}
		} else if ("lowvalue".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				val = indexObj.getBigDecimal("lowvalue");
				// A zero of any scale is replaced by BigDecimal.ZERO so it exports as 0; non-zero
				// bounds keep their stored scale.
				if (BigDecimal.ZERO.compareTo((BigDecimal) val) == 0) {
					val = BigDecimal.ZERO;
				}
			}
		} else if ("hightvalue".equals(column)) {
			DynamicObject indexObj = col.getDynamicObject("index");
			if (indexObj != null) {
				val = indexObj.getBigDecimal("hightvalue");
				if (BigDecimal.ZERO.compareTo((BigDecimal) val) == 0) {
					val = BigDecimal.ZERO;
				}
			}
		} else {
			try {
				// A failed read is logged, columnVal stays null and the cell exports as an empty
				// string.
				columnVal = getRowValByColumn(col, column, index);
			} catch (Exception e) {
				BizLog.log(String.format(
						ResManager.loadKDString("获取值失败：%1$s。", "SrcScoreExportEdit_9", "scm-src-formplugin",
								new Object[0]),
						e.getMessage()));
			}
			if (Objects.nonNull(columnVal)) {
				if (columnVal instanceof DynamicObject) {
					// package and supplier export their packagename and name fields; other object
					// columns use the base conversion.
					if (column.equals("package")) {
						val = ((DynamicObject) columnVal).get("packagename");
					} else if ("supplier".equals(column)) {
						val = ((DynamicObject) columnVal).get("name");
					} else {
						val = super.getRowVal(col, column, index);
					}
				} else if (columnVal instanceof BigDecimal) {
					val = setScale((BigDecimal) columnVal, column);
				} else if (columnVal instanceof Boolean) {
					if ((boolean) columnVal) {
						val = ResManager.loadKDString("是", "SrcScoreExportEdit_6", "scm-src-formplugin", new Object[0]);
					} else {
						val = ResManager.loadKDString("否", "SrcScoreExportEdit_7", "scm-src-formplugin", new Object[0]);
					}
				} else if (Objects.equals("scorerveto", column)) {
					val = SrcVetoEnum.getMessageByCode(columnVal.toString());
				} else if (Objects.equals("bizstatus", column)) {
					val = SrmScoreStatusEnum.fromVal(columnVal.toString()).getName();
				} else {
					val = super.getRowVal(col, column, index);
				}
			}
		}
		return val;
	}

	@Override
	protected String getEntryKey() {
		return "score_entry";
	}

	/**
	 * 操作执行前：取消默认操作，导出操作时执行数据导出
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// Every operation is cancelled, not only export; only "export" then runs exportData.
		args.setCancel(true);
		switch (opKey) {
			case "export":
				exportData();
				break;
			default:
				break;
		}
	}
}
