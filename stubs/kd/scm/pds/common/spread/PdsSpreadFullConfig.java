/* Replacement of the shared sourcing library: the configuration of an entry shown as a grid or spread: how its cells map to fields. */
package kd.scm.pds.common.spread;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of a grid over one entry: the entry's key and, per field key, how the cell
 * maps to the field (FieldMapping).
 */
public class PdsSpreadFullConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entryKey;
    private final Map<String, FieldMapping> fieldMappings = new LinkedHashMap<>();

    public PdsSpreadFullConfig(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** The mappings by field key, in the order of the entry's fields. */
    public Map<String, FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    /**
     * How a cell maps to a field of the entry: the field key, the class of its values and, for a
     * base-data field, the entity it refers to.
     */
    public static class FieldMapping implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String fieldKey;
        private final Class<?> valueType;
        private final String entity;

        public FieldMapping(String fieldKey, Class<?> valueType, String entity) {
            this.fieldKey = fieldKey;
            this.valueType = valueType == null ? Object.class : valueType;
            this.entity = entity;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public Class<?> getValueType() {
            return valueType;
        }

        /** The entity a base-data field refers to, or null. */
        public String getEntity() {
            return entity;
        }

        /** Whether the field is base data (its values are data entities) of a known entity. */
        public boolean isBasedataWithEntity() {
            return kd.bos.dataentity.entity.DynamicObject.class.isAssignableFrom(valueType)
                    && entity != null && !entity.isEmpty();
        }
    }
}
