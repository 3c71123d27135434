/*
 * Stand-in of the host platform: the data model of a form over one data entity. A field key is
 * found on the main entity or in the entry whose rows hold it; an entry's current row is used when
 * no row is given. setValue fires propertyChanged to the listeners (the form's plug-ins) unless
 * the model is between beginInit and endInit; adding and deleting rows fire the row events.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Queries;
import kd.bos.standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> currentFieldKeys = new HashMap<>();
    private String lastAddedEntry;
    private int initDepth;
    private boolean dataChanged;
    private boolean dataLoaded;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored here and the same entity as getDataEntity() comes back,
     * with whatever entry rows it holds; the platform's model uses the argument to decide whether
     * to load the entry rows into the returned entity.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Takes a data entity (a new one, or one loaded from the store) as the model's data. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.currentRows.clear();
        this.lastAddedEntry = null;
        this.dataLoaded = true;
        this.dataChanged = false;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(entityType));
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    /** Replaces the entity type (a plug-in's getEntityType may give one with more properties). */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /**
     * Does nothing in this stub, since the model keeps its data only in this object; the
     * platform's model writes its current data back to the page cache here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** The entry that holds a field (entry names from the main entity down), empty for a header field. */
    private List<String> entryPathOf(String key) {
        return pathOf(key, false);
    }

    /** For a field: the entries that hold it; for an entry (isEntry): the entries above it. */
    private List<String> pathOf(String key, boolean isEntry) {
        List<String> path = new ArrayList<>();
        if (findIn(dataEntity.getDynamicObjectType(), key, path, isEntry)) {
            return path;
        }
        return null;
    }

    private static boolean findIn(DynamicObjectType type, String key, List<String> path, boolean isEntry) {
        IDataEntityProperty own = type.getProperty(key);
        if (own != null && (own instanceof DynamicCollectionProperty) == isEntry) {
            return true;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                path.add(property.getName());
                if (findIn(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), key, path,
                        isEntry)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    /** The rows of an entry; a nested entry's rows are those of its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> path = pathOf(entryKey, true);
        if (path == null) {
            path = new ArrayList<>();
        }
        DynamicObject holder = dataEntity;
        for (String entry : path) {
            DynamicObjectCollection rows = holder.getDynamicObjectCollection(entry);
            int row = getEntryCurrentRowIndex(entry);
            if (row < 0 || row >= rows.size()) {
                return new DynamicObjectCollection(holder.getDynamicObjectType().getOrCreateEntryType(entryKey), null);
            }
            holder = rows.get(row);
        }
        return holder.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The object that holds a field's value: the data entity, or the given (or current) row of its entry. */
    private DynamicObject holderOf(String key, int row) {
        List<String> path = entryPathOf(key);
        if (path == null || path.isEmpty()) {
            if (row < 0 || path != null) {
                return dataEntity;
            }
            // a field no row holds yet goes to the entry that last got rows (filled right after), else the first
            String entry = lastAddedEntry != null && row < getEntryRowCount(lastAddedEntry) ? lastAddedEntry
                    : firstEntry();
            return entry == null ? dataEntity : getEntryRowEntity(entry, row);
        }
        String entry = path.get(path.size() - 1);
        return getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    private String firstEntry() {
        String first = null;
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                if ("entryentity".equals(property.getName())) {
                    return property.getName();
                }
                if (first == null) {
                    first = property.getName();
                }
            }
        }
        return first;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        List<String> path = entryPathOf(key);
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (path != null) {
            for (String entry : path) {
                type = type.getOrCreateEntryType(entry);
            }
        }
        IDataEntityProperty property = type.getProperty(key);
        return property != null ? property : new DynamicProperty(key, Object.class);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holderOf(key, row);
        if (holder == null) {
            return null;
        }
        IDataEntityProperty property = holder.getDynamicObjectType().getProperty(key);
        if (property instanceof DynamicProperty && DynamicObject.class.equals(property.getPropertyType())) {
            return holder.getDynamicObject(key);
        }
        if (property instanceof DynamicProperty && Boolean.class.equals(property.getPropertyType())
                && holder.get(key) == null) {
            // a check box the row never set reads as unchecked, as the host's field default
            return Boolean.FALSE;
        }
        return holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holderOf(key, row);
        if (holder == null) {
            return;
        }
        IDataEntityProperty property = holder.getDynamicObjectType().getProperty(key);
        Object newValue = convert(holder, property, key, value);
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        if (holder != dataEntity && holder.getDynamicObjectType() != null) {
            currentFieldKeys.put(holder.getDynamicObjectType().getName(), key);
        }
        if (Objects.equals(Values.normalize(oldValue), Values.normalize(newValue))) {
            return;
        }
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        int rowIndex = holder == dataEntity ? -1 : rowIndexOf(holder);
        PropertyChangedArgs args = new PropertyChangedArgs(holder.getDynamicObjectType().getProperty(key),
                new ChangeData[] {new ChangeData(rowIndex, holder, oldValue, newValue)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    private static int rowIndexOf(DynamicObject row) {
        Object parent = row.getParent();
        if (parent instanceof DynamicObject) {
            for (Object value : ((DynamicObject) parent).getValues().values()) {
                int index = value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).indexOf(row) : -1;
                if (index >= 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Converts a value as the host's field would: an id set on a reference field becomes the
     * referenced object; ids set on a multi-select field become its rows.
     */
    private static Object convert(DynamicObject holder, IDataEntityProperty property, String key, Object value) {
        if (value == null && property instanceof DynamicProperty && BigDecimal.class.equals(property.getPropertyType())) {
            // a decimal field that is cleared holds 0, as the host's field does
            return BigDecimal.ZERO;
        }
        if (value == null || value instanceof DynamicObject || property == null) {
            return value;
        }
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        if (property instanceof DynamicCollectionProperty
                && (value instanceof Object[] || value instanceof Collection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), holder);
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object item : items) {
                // as the host's multi-select rows: after the row's own fields, the chosen base data object
                DynamicObject added = rows.addNew();
                DynamicObject basedata = item instanceof DynamicObject || Values.isZeroId(item) ? null
                        : MemoryStore.findReference(null, item);
                added.set("fbasedataid", basedata == null ? item : basedata);
            }
            return rows;
        }
        if (property instanceof DynamicProperty && DynamicObject.class.equals(property.getPropertyType())) {
            if (Values.isZeroId(value)) {
                return null;
            }
            DynamicObject resolved = MemoryStore.findReference(((DynamicProperty) property).getRefEntity(), value);
            return resolved == null ? value : resolved;
        }
        return value;
    }

    /** The entity that the reference field at the key (in the given or current row) refers to, or null. */
    private String refEntityOf(String key, int row) {
        DynamicObject holder = holderOf(key, row);
        IDataEntityProperty property = holder == null ? null : holder.getDynamicObjectType().getProperty(key);
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setItemValueByID(key, id, -1);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        String refEntity = refEntityOf(key, row);
        DynamicObject resolved = Values.isZeroId(id) ? null : MemoryStore.findReference(refEntity, id);
        setValue(key, resolved, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        String refEntity = refEntityOf(key, row);
        DynamicObject resolved = null;
        if (refEntity != null && number != null) {
            List<DynamicObject> found = Queries.load(refEntity, new QFilter("number", "=", number).toArray(), null);
            resolved = found.isEmpty() ? null : found.get(0);
        }
        setValue(key, resolved, row);
    }

    private EntryProp entryProp(String entryKey) {
        DynamicObjectType itemType = getEntryEntity(entryKey).getDynamicObjectType();
        return new EntryProp(entryKey, itemType);
    }

    /** A new row's integer, decimal and check-box fields start at 0 and false, as the host's fields do. */
    private static void setDefaults(DynamicObject row) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            Class<?> type = property instanceof DynamicProperty ? property.getPropertyType() : null;
            if (Integer.class.equals(type)) {
                row.set(property.getName(), 0);
            } else if (BigDecimal.class.equals(type)) {
                row.set(property.getName(), BigDecimal.ZERO);
            } else if (Boolean.class.equals(type)) {
                row.set(property.getName(), Boolean.FALSE);
            }
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        setDefaults(added);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, added);
        afterRowsAdded(entryKey, new int[] {index});
        return index;
    }

    @Override
    public int appendEntryRow(String entryKey, int parentRow) {
        return createNewEntryRow(entryKey);
    }

    /** Appends count new rows at the end of the entry. */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        return batchCreateNewEntryRow(entryKey, count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            setDefaults(rows.addNew());
            indexes[i] = rows.size() - 1;
        }
        afterRowsAdded(entryKey, indexes);
        return indexes;
    }

    /** Creates one row per row of the setter, with its values (set without propertyChanged). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                IDataEntityProperty property = row.getDynamicObjectType().getProperty(value.getKey());
                row.set(value.getKey(), convert(row, property, value.getKey(), value.getValue()));
            }
            indexes[i] = rows.size() - 1;
        }
        afterRowsAdded(entryKey, indexes);
        return indexes;
    }

    /** The field last edited in the entry's current row. */
    @Override
    public String getEntryCurrentFieldKey(String entryKey) {
        return currentFieldKeys.get(entryKey);
    }

    private void afterRowsAdded(String entryKey, int[] indexes) {
        dataChanged = true;
        lastAddedEntry = entryKey;
        if (indexes.length > 0) {
            currentRows.put(entryKey, indexes[indexes.length - 1]);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp entryProp = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rowIndexes);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, rowIndexes);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }
}
