/*
 * Writes entered scores and notes from a summary bill back into the stored src_bidassess_tec rows
 * of its project. saveEntryData loads every row whose billid is the project id and matches it to
 * the bill's entry row with the same score task id. It copies four fields and saves all loaded
 * rows in one call, stopping early when either side is empty. Rows without a matching entry are
 * saved unchanged.
 */
package kd.scm.src.formplugin.compext;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcBidassessTecsumSaveEntryData implements IExtendPlugin {

	private static final long serialVersionUID = 1L;

	public void saveEntryData(DynamicObject billObj) {

        // Score type defaults to "1" when absent; its branch has no body, so every score type goes
        // through the same write-back.
        String scoreType = PdsCommonUtils.object2String(billObj.get("scoretype"), "1");
        if ("1".equals(scoreType)) {
        }

        DynamicObject[] rows = getBidAssessRows(billObj);
        if (rows.length == 0) {
            return;
        }

        Map<Long, DynamicObject> entryMap = getEntryMap(billObj);
        if (entryMap.size() == 0) {
            return;
        }

        for (DynamicObject row : rows) {
            // The score task id is the join key shared with getEntryMap.
            long billId = row.getLong("scoretask.id");

            DynamicObject obj = entryMap.get(billId);
            if (null != obj) {
                row.set("inputscore", obj.getBigDecimal("inputscore"));
                row.set("note", obj.getString("note"));
                row.set("isaptitude", obj.getString("isaptitude"));
                row.set("aptitudenote", obj.getString("aptitudenote"));
            }
        }

        PdsCommonUtils.saveDynamicObjects(rows);
	}

	private Map<Long, DynamicObject> getEntryMap(DynamicObject billObj) {
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// Groups entry rows by score task id and keeps the first of each group, so for two rows
		// with task 5 the earlier row's values win.
		return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("scoretask.id"),
			Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
	}

	private DynamicObject[] getBidAssessRows(DynamicObject billObj) {
		QFilter qfilters = getProjectFilter(billObj);
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidassess_tec", false);
		return BusinessDataServiceHelper.load("src_bidassess_tec", selectFields, qfilters.toArray());
	}

	private QFilter getProjectFilter(DynamicObject billObj) {
		// The project is the bill's projectf7 reference, matched against billid of the detail
		// rows.
		return new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj.getDynamicObject("projectf7")));
	}

}
