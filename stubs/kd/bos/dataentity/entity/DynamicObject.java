/*
 * Stand-in of the host platform: a data entity that holds its values by property name. A value
 * set under a new name registers that property on the (shared) type. An entry reads as a
 * DynamicObjectCollection kept in the object. A name with dots ("project.creator") is read as a
 * path through references and entries. A reference held as a bare id is resolved through the
 * in-memory store (kd.bos.standin.MemoryStore). Typed getters convert as the host does: null
 * reads as 0, BigDecimal.ZERO, false or "".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Paths;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Whether the object was loaded from (or saved to) the store. */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The object that holds this one as an entry row, or null. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** The names of the values this object holds, in the order they were first set. */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value == null && type.getProperty(name) instanceof DynamicCollectionProperty) {
                return getDynamicObjectCollection(name);
            }
            return value;
        }
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            // the host reads "<reference>_id" as the id of the reference
            Object reference = values.get(name.substring(0, name.length() - 3));
            return reference instanceof DynamicObject ? ((DynamicObject) reference).getPkValue() : reference;
        }
        if (name.indexOf('.') > 0) {
            return Paths.read(this, name);
        }
        if (type.getProperty(name) instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getParent() == null) {
                rows.setParent(this);
            }
        }
        values.put(name, value);
        type.learn(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : Values.toText(value);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /**
     * The referenced object. A bare id is looked up in the store (by the entity the property is
     * known to point at, else by id alone) and kept in place of the id.
     */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (Values.isZeroId(value)) {
            return null;
        }
        IDataEntityProperty property = type.getProperty(name);
        String refEntity = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
        DynamicObject resolved = MemoryStore.findReference(refEntity, value);
        if (resolved != null && values.containsKey(name)) {
            values.put(name, resolved);
        }
        return resolved;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null && name.indexOf('.') > 0) {
            value = Paths.read(this, name);
        }
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getOrCreateEntryType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
