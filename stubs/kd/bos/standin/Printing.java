/*
 * Part of the host stand-in: the host's part of printing one data source. It fires afterLoadData
 * with the loaded rows, then beforeOutputWidget for each widget, and prints each widget bound to a
 * field of this data source as that field's value in every row.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;

public final class Printing {

    private Printing() {
    }

    /** Widget key -> the values printed for it, one per row. */
    public static Map<String, List<Object>> print(AbstractPrintPlugin plugin, String dsName, List<DataRowSet> rows,
            String... widgetKeys) {
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(new PrtDataSource(dsName), rows);
        plugin.afterLoadData(loaded);
        Map<String, List<Object>> output = new LinkedHashMap<>();
        for (String widgetKey : widgetKeys) {
            BeforeOutputWidgetEvent widget = new BeforeOutputWidgetEvent(widgetKey);
            plugin.beforeOutputWidget(widget);
            List<Object> values = new ArrayList<>();
            if (dsName.equals(widget.getBoundDataSource())) {
                for (DataRowSet row : loaded.getDataRowSets()) {
                    Field field = row.getField(widget.getBoundField());
                    values.add(field == null ? null : field.getValue());
                }
            }
            output.put(widgetKey, values);
        }
        return output;
    }
}
