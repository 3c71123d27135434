/*
 * Part of the host stand-in: the host's part of a conversion once the field mapping made the
 * targets. It gives the plug-in the source and target types, groups the targets under the target
 * entity, each holding its source rows as "ConvertSource", and fires afterFieldMapping, then afterConvert.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public final class Conversion {

    private static final Properties BINDINGS = Declarations.load("convertplugins.properties");

    private Conversion() {
    }

    /** Runs the plug-ins bound to the conversion (source->target in convertplugins.properties). */
    public static void runBound(String sourceEntity, Map<DynamicObject, List<DynamicObject>> targets) {
        String targetEntity = targets.keySet().iterator().next().getDynamicObjectType().getName();
        String classes = BINDINGS.getProperty(sourceEntity + "->" + targetEntity);
        if (classes == null) {
            return;
        }
        for (String className : classes.split(",")) {
            run(Declarations.<AbstractConvertPlugIn>newInstance(className), sourceEntity, targets);
        }
    }

    /** Runs the plug-in over the targets (target -> its source rows) and returns the target set. */
    public static ExtendedDataEntitySet run(AbstractConvertPlugIn plugin, String sourceEntity,
            Map<DynamicObject, List<DynamicObject>> targets) {
        String targetEntity = targets.keySet().iterator().next().getDynamicObjectType().getName();
        plugin.initialize((BillEntityType) EntityMetadataCache.getDataEntityType(sourceEntity),
                (BillEntityType) EntityMetadataCache.getDataEntityType(targetEntity));
        List<ExtendedDataEntity> extended = new ArrayList<>();
        int index = 0;
        for (Map.Entry<DynamicObject, List<DynamicObject>> target : targets.entrySet()) {
            ExtendedDataEntity entity = new ExtendedDataEntity(target.getKey(), index++, 0);
            entity.setValue("ConvertSource", target.getValue());
            extended.add(entity);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(targetEntity, extended);
        plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set));
        plugin.afterConvert(new AfterConvertEventArgs(set));
        return set;
    }
}
