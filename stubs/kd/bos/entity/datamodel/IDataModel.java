// Stand-in for the host platform: the data model of a form
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setDataEntity(DynamicObject dataEntity);

    IDataEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    void updateCache();

    Object getContextVariable(String key);

    void putContextVariable(String key, Object value);

    void addDataModelChangeListener(IDataModelChangeListener listener);

    /** A description of the unsaved changes, shown in the discard confirmation. */
    default String getChangeDesc() {
        return null;
    }
}
