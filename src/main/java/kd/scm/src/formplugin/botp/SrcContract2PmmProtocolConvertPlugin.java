/*
 * Conversion plugin that fills extra fields on protocol bills after source contracts are converted
 * into them. It maps each target bill's entryentity1 lines from srcbillentryid to that bill's id
 * and passes the map to the pmm service method getUpdateFieldMap. The field-to-value map returned
 * for each bill id is then written onto that bill key by key.
 */
package kd.scm.src.formplugin.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 寻源合同转下游采购合作协议
 */
public class SrcContract2PmmProtocolConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        BillEntityType tgtMainType = this.getTgtMainType();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities = tgt.FindByEntityKey(tgtMainType.toString());

        this.pmmProtocolDeal(extendedDataEntities);
    }

    /**
     * 下游单据处理
     *
     * @param extendedDataEntities 目标单据数据
     */
    private void pmmProtocolDeal(ExtendedDataEntity[] extendedDataEntities) {
        if (extendedDataEntities == null || extendedDataEntities.length == 0){
            return;
        }
        // A source contract line keeps only one bill id; if two bills carried the same
        // srcbillentryid, the later bill's id replaces the earlier one.
        Map<Long, Long> srcContactEntryIdAndProtocolMap = new HashMap<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity1");
            entryEntity.forEach(entry -> srcContactEntryIdAndProtocolMap.put(entry.getLong("srcbillentryid"),
                    dynamicObject.getLong("id")));
        }
        // 按来源合同分录与协议的对应关系获取需更新的字段
        Map<Long, Map<String, Object>> protocolInfoMap = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("scm", "pmm",
                "IPmmSrcContactToProtocolAfterConvertService", "getUpdateFieldMap",
                new Object[]{srcContactEntryIdAndProtocolMap});

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 填充转单带出字段
            Map<String, Object> infoMap = protocolInfoMap.get(dynamicObject.getLong("id"));
            infoMap.forEach((key, value) -> dynamicObject.set(key, value));
        }
    }
}
