/* Replacement of the shared SCM library: exports configurable tables (JSON built by the table handles) to one xlsx workbook. */
package kd.scm.common.tableconfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.BizLog;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

/**
 * Writes each table of the map to its own sheet, named by the map key, in the map's order: a
 * title row from "columns" and one row per element of "data". Tables that are null are skipped.
 * The workbook is offered to the view as a download.
 */
public class PbdTableConfigExporter {

    public void exportToExcel(IFormView view, Map<String, JSONObject> tables) {
        ExcelDataEntity excel = new ExcelDataEntity();
        for (Map.Entry<String, JSONObject> table : tables.entrySet()) {
            if (table.getValue() != null) {
                writeSheet(excel, table.getKey(), table.getValue());
            }
        }
        if (excel.getWorkbook().getNumberOfSheets() == 0) {
            excel.createSheet();
        }
        excel.setFileName(ResManager.loadKDString("比价工具", "PbdTableConfigExporter_0", "scm-common") + '_'
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx");
        try {
            ExcelUtil.exportExcel(view, excel);
        } catch (IOException e) {
            BizLog.log("PbdTableConfigExporter export failed: " + e.getMessage());
            view.showErrorNotification(ResManager.loadKDString("导出失败。", "PbdTableConfigExporter_1", "scm-common"));
        }
    }

    private static void writeSheet(ExcelDataEntity excel, String sheetName, JSONObject table) {
        int sheetIndex = excel.createSheet(sheetName);
        JSONArray columns = table.getJSONArray("columns");
        List<String> keys = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                JSONObject column = columns.getJSONObject(i);
                keys.add(column.getString("key"));
                String title = column.getString("title");
                titles.add(title == null ? column.getString("key") : title);
            }
        }
        excel.setRowValue(sheetIndex, titles, 0);
        JSONArray data = table.getJSONArray("data");
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject row = data.getJSONObject(i);
            List<String> values = new ArrayList<String>(keys.size());
            for (String key : keys) {
                Object value = row.get(key);
                values.add(value == null ? "" : value.toString());
            }
            excel.setRowValue(sheetIndex, values, i + 1);
        }
    }
}
