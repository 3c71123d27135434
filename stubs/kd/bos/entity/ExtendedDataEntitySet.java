/* Stand-in of the host platform: extended data entities grouped by entity key. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> dataEntities) {
        entities.computeIfAbsent(entityKey, key -> new ArrayList<>()).addAll(dataEntities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
