/*
 * Stand-in of the host platform: pushes source bills into target bills. Without conversion rules,
 * the field mapping copies the header values of the same name (not id, billno, billstatus) and, for
 * the selected entry rows, the row values of the same name into the target's entry of the same
 * name; each target keeps its source in srcbillid / srcbillentryid. Conversion plug-ins bound in
 * src/main/resources/convertplugins.properties ("source->target = classes") then run
 * (kd.bos.standin.Conversion). Targets are saved when the push asks for it, else kept on pages.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Conversion;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> bySource = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            bySource.computeIfAbsent(row.getPrimaryKeyValue(), key -> new ArrayList<>()).add(row);
        }
        Map<DynamicObject, List<DynamicObject>> targets = new LinkedHashMap<>();
        for (Map.Entry<Object, List<ListSelectedRow>> source : bySource.entrySet()) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(source.getKey(), args.getSourceEntityNumber());
            if (sourceBill == null) {
                result.getBillReports().add(new SourceBillReport(source.getKey(), "source bill not found"));
                continue;
            }
            // Each source bill makes exactly one target, and that target holds only its own source
            // bill. Conversion rules on the platform can group several source bills into one
            // target, which this stub never does.
            targets.put(map(sourceBill, source.getValue(), args.getTargetEntityNumber()),
                    new ArrayList<>(java.util.Collections.singletonList(sourceBill)));
        }
        if (targets.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("nothing to push");
            result.setFinishedTime(System.currentTimeMillis());
            return result;
        }
        Conversion.runBound(args.getSourceEntityNumber(), targets);
        for (DynamicObject target : targets.keySet()) {
            if (args.isAutoSave()) {
                SaveServiceHelper.save(new DynamicObject[] {target});
                result.getTargetBillIds().add(target.getPkValue());
            } else {
                String pageId = UUID.randomUUID().toString();
                result.getCachePageIds().add(pageId);
                result.getCacheTargetObjStr().put(pageId, SerializationUtils.toJsonString(target.getValues()));
            }
        }
        result.setFinishedTime(System.currentTimeMillis());
        return result;
    }

    private static DynamicObject map(DynamicObject source, List<ListSelectedRow> rows, String targetEntity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            String key = value.getKey();
            if (!(value.getValue() instanceof DynamicObjectCollection) && !"id".equals(key) && !"billno".equals(key)
                    && !"billstatus".equals(key)) {
                target.set(key, value.getValue());
            }
        }
        target.set("srcbillid", source.getPkValue());
        for (ListSelectedRow row : rows) {
            if (row.getEntryEntityKey() == null) {
                continue;
            }
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(row.getEntryEntityKey())) {
                if (!sourceRow.getPkValue().equals(row.getEntryPrimaryKeyValue())) {
                    continue;
                }
                DynamicObject targetRow = target.getDynamicObjectCollection(row.getEntryEntityKey()).addNew();
                for (Map.Entry<String, Object> value : sourceRow.getValues().entrySet()) {
                    if (!(value.getValue() instanceof DynamicObjectCollection) && !"id".equals(value.getKey())
                            && !"seq".equals(value.getKey())) {
                        targetRow.set(value.getKey(), value.getValue());
                    }
                }
                targetRow.set("srcbillid", source.getPkValue());
                targetRow.set("srcbillentryid", sourceRow.getPkValue());
            }
        }
        return target;
    }
}
