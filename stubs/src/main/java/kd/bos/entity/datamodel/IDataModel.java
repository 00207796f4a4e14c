// Stand-in for the host platform's form data model: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int row);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter);

    void deleteEntryRow(String entryName, int row);

    void deleteEntryRows(String entryName, int[] rows);

    void deleteEntryData(String entryName);

    void putContextVariable(String name, Object value);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
