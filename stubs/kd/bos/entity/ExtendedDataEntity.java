/* Stand-in of the host platform: a data entity with extra values kept beside it (e.g. "ConvertSource"). */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** An extra value kept beside the entity, else the entity's own field. */
    public Object getValue(String key) {
        return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
