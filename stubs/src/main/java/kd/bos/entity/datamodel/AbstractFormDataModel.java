// Stand-in for the host platform's form data model: the data of an open form, a DynamicObject of
// the form's type with its entries, the current row of each entry, and the change events that
// setting values and adding or deleting rows fire (none while initializing).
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initializing;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** The form's data gets another type: one a plug-in handed in, with fields added at run time. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** New data: the one given (by a plug-in), else a new object of the form's type. */
    public void createNewData(DynamicObject given) {
        dataEntity = given == null ? new DynamicObject(type) : given;
        currentRows.clear();
        dataChanged = false;
    }

    public void load(Object pk) {
        DynamicObject loaded = Store.load(type, pk);
        if (loaded == null) {
            throw new IllegalArgumentException(type.getName() + " has no record " + pk);
        }
        dataEntity = loaded;
        currentRows.clear();
        dataChanged = false;
    }

    /** The model shows another object of its type. */
    protected void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry and always returns the same whole object with its entries,
     * while the platform's getDataEntity(true) is the call that makes sure the entry rows are
     * loaded into the returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The type that owns a field: the form's own type or one of its entries. */
    private DynamicObjectType owner(String name) {
        DynamicObjectType owner = owner(type, name);
        return owner == null ? type : owner;
    }

    private static DynamicObjectType owner(DynamicObjectType type, String name) {
        if (type.getProperty(name) != null) {
            return type;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType owner = owner(((EntryProp) property).getItemType(), name);
                if (owner != null) {
                    return owner;
                }
            }
        }
        return null;
    }

    /** A field or entry of the form at any level, or null. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(type, name);
    }

    /** A field or entry of that type at any level, or null. */
    public static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        DynamicObjectType owner = owner(type, name);
        return owner == null ? null : owner.getProperty(name);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return owner(name).findProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        DynamicObjectType owner = owner(entryName);
        if (owner == type) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        DynamicObject parentRow = getEntryRowEntity(owner.getName(), getEntryCurrentRowIndex(owner.getName()));
        return parentRow == null ? new DynamicObjectCollection(((EntryProp) getProperty(entryName)).getItemType(), null)
                : parentRow.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        int count = getEntryRowCount(entryName);
        return row == null || row >= count ? (count > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public Object getValue(String name) {
        DynamicObjectType owner = owner(name);
        return getValue(name, owner == type ? -1 : getEntryCurrentRowIndex(owner.getName()));
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject target = target(name, row);
        return target == null ? null : target.get(name);
    }

    private DynamicObject target(String name, int row) {
        DynamicObjectType owner = owner(name);
        if (owner == type) {
            return dataEntity;
        }
        return getEntryRowEntity(owner.getName(), row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row);
    }

    @Override
    public void setValue(String name, Object value) {
        DynamicObjectType owner = owner(name);
        setValue(name, value, owner == type ? -1 : getEntryCurrentRowIndex(owner.getName()));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject target = target(name, row);
        if (target == null) {
            return;
        }
        IDataEntityProperty property = target.getDynamicObjectType().findProperty(name);
        Object oldValue = target.get(name);
        if (property instanceof MulBasedataProp) {
            value = items((MulBasedataProp) property, value);
        } else {
            value = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).convert(value);
            if (same(oldValue, value)) {
                return;
            }
        }
        target.set(name, value);
        target.getDataEntityState().setBizChanged(property.getOrdinal(), true);
        dataChanged = true;
        if (initializing == 0) {
            int rowIndex = target == dataEntity ? 0 : getEntryEntity(owner(name).getName()).indexOf(target);
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(target, rowIndex, oldValue, target.get(name))});
            for (IDataModelChangeListener listener : listeners) {
                listener.propertyChanged(args);
            }
        }
    }

    private static DynamicObjectCollection items(MulBasedataProp property, Object value) {
        DynamicObjectCollection items = property.newCollection(null);
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? new ArrayList<>() : Arrays.asList(value);
        for (Object item : values) {
            Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                    ? ((DynamicObject) item).get("fbasedataid") : item;
            items.addNew().set("fbasedataid", ref);
        }
        return items;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return batchCreateNewEntryRow(entryName, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        return batchCreateNewEntryRow(entryName, count, null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        return batchCreateNewEntryRow(entryName, valueSetter.getCount(), valueSetter);
    }

    private int[] batchCreateNewEntryRow(String entryName, int count, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            for (String field : valueSetter == null ? new ArrayList<String>() : valueSetter.getFields()) {
                Object value = valueSetter.get(field, i);
                IDataEntityProperty property = row.getDynamicObjectType().findProperty(field);
                row.set(field, property instanceof MulBasedataProp ? items((MulBasedataProp) property, value) : value);
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            currentRows.put(entryName, indexes[count - 1]);
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, (EntryProp) getProperty(entryName), added);
            for (IDataModelChangeListener listener : listeners) {
                listener.afterAddRow(args);
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rows) {
        EntryProp entry = (EntryProp) getProperty(entryName);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entry, rows);
        for (IDataModelChangeListener listener : listeners) {
            listener.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection collection = getEntryEntity(entryName);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < collection.size()) {
                collection.remove(sorted[i]);
            }
        }
        if (collection.getParent() instanceof DynamicObject) {
            ((DynamicObject) collection.getParent()).getDataEntityState().setRemovedItems(true);
        }
        for (int i = 0; i < collection.size(); i++) {
            collection.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entry, rows);
        for (IDataModelChangeListener listener : listeners) {
            listener.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public void beginInit() {
        initializing++;
    }

    @Override
    public void endInit() {
        initializing = Math.max(0, initializing - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

}
