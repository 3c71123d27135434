/* Stand-in of the host platform: the data model of a form (its data entity, entries and field values). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int row);

    int appendEntryRow(String entryKey, int parentRow);

    int[] appendEntryRow(String entryKey, int row, int count);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    String getEntryCurrentFieldKey(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    void createNewData();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
