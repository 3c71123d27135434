/*
 * For print data sources named "pds_noticesupplier" or "src_notifycomp", the plugin replaces every
 * loaded row with flat rows, one per "lettersentry" entry, each carrying that entry's
 * "portalcontent" value. It also stores the data source name in the plugin's extension parameters
 * under "entityname". At output time, the widget whose key equals PORTALCONTENT_ENTRY_TEXT is
 * bound to that stored source name, so the binding depends on afterLoadData having run first.
 */
package kd.scm.src.formplugin.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.BizLog;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;

public class SrcDecisionNoticeSupPrintPlugin extends AbstractPrintPlugin {

    /**
     * Serves twice: as the field name in the rebuilt rows and as the widget key matched in
     * beforeOutputWidget, which links the two methods.
     */
    public static final String PORTALCONTENT_ENTRY_TEXT = "portalcontent_entry_text";


    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        PrtDataSource dataSource = evt.getDataSource();
        if("pds_noticesupplier".equalsIgnoreCase(dataSource.getDsName())||"src_notifycomp".equalsIgnoreCase(dataSource.getDsName())) {
            // Existing extension parameters are kept and only "entityname" is added or
            // overwritten; a new one-entry map is used when none exist.
            Map<String, Object> extParam = getExtParam();
            if (null == extParam) {
                extParam = new HashMap<>(1);
            }
            extParam.put("entityname", dataSource.getDsName());
            setExtParam(extParam);

            List<DataRowSet> rowSets = evt.getDataRowSets();
            List<DataRowSet> newRows = new ArrayList<>();

            Iterator<DataRowSet> rowIterator = rowSets.iterator();
            while (rowIterator.hasNext()) {
                DataRowSet rowSet = rowIterator.next();
                // Each entry yields one output row, so a parent with 3 entries gives 3 rows and a
                // parent with none gives no rows.
                List<DataRowSet> entryRows = (List<DataRowSet>) rowSet.getCollectionField("lettersentry").getValue();
                entryRows.forEach(entryRow -> {
                    DataRowSet copy = new DataRowSet();
                    copy.put(PORTALCONTENT_ENTRY_TEXT, entryRow.getField("portalcontent"));
                    newRows.add(copy);
                });
                //本条数据无需输出，抛弃
                rowIterator.remove();
            }
            BizLog.log("###SrcDecisionNoticeSupPrintPlugin addRows size:" + newRows.size());
            // The rebuilt list replaces the loaded rows wholesale, so the original parent fields
            // are no longer available to the template.
            evt.setDataRowSets(newRows);
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);

        BizLog.log("###SrcDecisionNoticeSupPrintPlugin beforeOutputWidget1:"+evt.getWidgetKey());

        if(PORTALCONTENT_ENTRY_TEXT.equals(evt.getWidgetKey())) {
            BizLog.log("###SrcDecisionNoticeSupPrintPlugin beforeOutputWidget:" + evt.getWidgetKey());
            // The data source name comes from the value stored in afterLoadData, not from this
            // event.
            evt.bindField(this.getExtParam().get("entityname").toString(), PORTALCONTENT_ENTRY_TEXT);
        }
    }
}
