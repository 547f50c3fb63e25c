// Stand-in for the platform's form data model: one data entity of the form's type, entries with a current row,
// and propertyChanged raised on the form's plug-ins when a value changes.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Receives the model's events (the host's view, which hands them to the plug-ins). */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);
    }

    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Listener listener;
    private boolean events;
    private int initDepth;
    private boolean dataChanged;
    private boolean dataLoaded;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** From binding on, value changes raise propertyChanged. */
    public void setEventsOn(boolean on) {
        this.events = on;
    }

    /** New data: defaults and the blank entry rows of the metadata. */
    public void createNewData() {
        FieldProp.applyDefaults(dataEntity);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (int i = 0; i < ((EntryProp) p).getRows(); i++) {
                    getEntryEntity(p.getName()).addNew();
                }
            }
        }
        dataLoaded = true;
    }

    /** Shows the given record (loaded, handed in by a plug-in, or a copy's source). */
    public void loadData(DynamicObject data) {
        dataEntity.assign(data.copyAs(type));
        currentRows.clear();
        dataLoaded = true;
    }

    /** Turns the shown record into a new one: no ids, default status. */
    public void clearIds() {
        dataEntity.set("id", 0L);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                getEntryEntity(p.getName()).forEach(row -> row.set("id", 0L));
            } else if ("billstatus".equals(p.getName())) {
                dataEntity.set(p.getName(), ((FieldProp) p).getDefaultValue());
            }
        }
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored in this stub, which always hands back the same fully
        // held data entity, entry rows included; on the platform, getDataEntity(true) makes sure
        // the entry rows are loaded, while getDataEntity(false) may leave them out.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        EntryProp entry = type.getEntryOf(key);
        return p != null || entry == null ? p : entry.getItemType().getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    /** The object that holds a field: the data entity, or the entry row (the current one when row < 0). */
    private DynamicObject target(String key, int row) {
        EntryProp entry = type.getProperty(key) == null ? type.getEntryOf(key) : null;
        if (entry == null) {
            return dataEntity;
        }
        int r = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        if (prop instanceof EntryProp) {
            target.set(key, value);
            return;
        }
        Object old = snapshot(target.get(key));
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now) || initDepth > 0 || !events) {
            return;
        }
        dataChanged = true;
        int index = target == dataEntity ? 0 : getEntryEntity(target.getDynamicObjectType().getName()).indexOf(target);
        listener.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(index, target, old, now)}));
    }

    private static Object snapshot(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(c.getDynamicObjectType(), c.getParent());
            copy.addAll(c);
            return copy;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.containsProperty("fbasedataid") ? r.getLong("fbasedataid") : r));
        return ids;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        return Math.min(currentRows.getOrDefault(entryKey, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return appendEntryRow(entryKey, getEntryEntity(entryKey).size() - 1, 1)[0];
    }

    /** Inserts count new rows after the given row and makes the first of them current. */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[Math.max(count, 0)];
        RowDataEntity[] rowData = new RowDataEntity[added.length];
        for (int i = 0; i < added.length; i++) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            FieldProp.applyDefaults(newRow);
            added[i] = Math.min(row + 1 + i, rows.size());
            rows.add(added[i], newRow);
            rowData[i] = new RowDataEntity(added[i], newRow);
        }
        if (added.length > 0) {
            currentRows.put(entryKey, added[0]);
            fireAfterAddRow(entryKey, rowData);
        }
        return added;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<RowDataEntity> rowData = new ArrayList<>();
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length && i < setter.getFields().size(); i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
            rowData.add(new RowDataEntity(rows.size() - 1, row));
        }
        fireAfterAddRow(entryKey, rowData.toArray(new RowDataEntity[0]));
    }

    private void fireAfterAddRow(String entryKey, RowDataEntity[] rowData) {
        if (events && listener != null) {
            listener.afterAddRow(new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), rowData));
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * The body is empty in this stub, so rows changed directly in a collection need no cache
     * refresh here; on the platform, this call updates the model's entry cache after its rows were
     * changed by hand.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
