// Stand-in for the host platform: the data model of an open form. Setting a value fires
// beforePropertyChanged and propertyChanged on the form's plug-ins (not between beginInit and
// endInit), marks the field changed and converts ids and text to the field's kind.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;

public class Model implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> focus = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();
    private int init;
    private boolean changed;

    public Model(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** The entry that holds the field, or null for a field of the main entity. */
    private String entryOf(String key) {
        if ("id".equals(key)) {
            // an entry that declares its own "id" field (not its row key) holds that field
            for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
                IDataEntityProperty p = e.getValue() == type ? null : e.getValue().getProperty(key);
                if (p instanceof DynamicProperty && !"id".equals(((DynamicProperty) p).getKind())) {
                    return e.getKey();
                }
            }
        }
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        IDataEntityProperty prop = h.getDynamicObjectType().getProperty(key);
        Object newValue = convert(prop, value);
        Object oldValue = h.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        String entry = entryOf(key);
        int rowIndex = entry == null ? -1 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        PropertyChangedArgs args = new PropertyChangedArgs(this, prop == null ? h.getDynamicObjectType().ensureProperty(key) : prop,
                new ChangeData[] {new ChangeData(rowIndex, h, oldValue, newValue)});
        if (init == 0) {
            new ArrayList<>(listeners).forEach(l -> l.beforePropertyChanged(args));
        }
        h.set(key, newValue);
        IDataEntityProperty p = h.getDynamicObjectType().getProperty(key);
        h.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        if (init == 0) {
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return Objects.equals(x == null ? null : x.toString(), y == null ? null : y.toString())
                && (a == null) == (b == null);
    }

    private Object convert(IDataEntityProperty prop, Object value) {
        if (!(prop instanceof DynamicProperty) || value == null) {
            return value;
        }
        DynamicProperty p = (DynamicProperty) prop;
        if (p instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), data);
            Iterable<?> ids = value instanceof Iterable ? (Iterable<?>) value
                    : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
            for (Object id : ids) {
                DynamicObject r = new DynamicObject(((MulBasedataProp) p).getItemType());
                r.set("fbasedataid", id instanceof DynamicObject ? id : Store.find(p.getRefEntity() == null ? ((MulBasedataProp) p).getBaseEntityId() : p.getRefEntity(), id));
                r.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
                rows.add(r);
            }
            return rows;
        }
        if (p.getRefEntity() != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = Store.find(p.getRefEntity(), value);
            return ref == null ? null : ref.copy();
        }
        switch (p.getKind()) {
            case "boolean":
            case "checkbox":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "multilang":
                return value instanceof String ? new kd.bos.dataentity.entity.OrmLocaleValue((String) value) : value;
            case "date":
                return DynamicObject.toDate(value);
            case "decimal":
                return value instanceof String ? new java.math.BigDecimal((String) value) : value;
            case "long":
                return value instanceof String ? Long.valueOf((String) value) : value;
            case "text":
            case "combo":
                return value instanceof Number ? value.toString() : value;
            case "int":
            case "integer":
                return value instanceof String ? Integer.valueOf((String) value) : value;
            default:
                return value;
        }
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        IDataEntityProperty p = getProperty(key);
        String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
        List<DynamicObject> rows = ref == null ? new ArrayList<>()
                : Store.select(ref, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)}, null);
        setValue(key, rows.isEmpty() ? null : rows.get(0).copy());
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored, so this returns the same row as getDataEntity(),
        // entries included; the platform uses true to request the entry rows as well.
        return data;
    }

    @Override
    public void setDataEntity(DynamicObject dataEntity) {
        this.data = dataEntity;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        // a sub-entry's rows are those of its parent entry's focused row
        DynamicObjectType t = type.getAllEntities().get(entryKey);
        if (t != null && t.getParent() instanceof kd.bos.entity.EntryType) {
            String parent = t.getParent().getName();
            DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return row == null ? new DynamicObjectCollection(t, null) : row.getDynamicObjectCollection(entryKey);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int r = focus.getOrDefault(entryKey, size > 0 ? 0 : -1);
        return r >= size ? size - 1 : r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        row.setParent(data);
        rows.add(row);
        focus.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = createNewEntryRow(entryKey);
        }
        return idx;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        r.setParent(data);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        focus.put(entryKey, at);
        if (init == 0) {
            changed = true;
        }
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        if (init == 0) {
            changed = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focus.remove(entryKey);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return data != null;
    }

    @Override
    public boolean getDataChanged() {
        if (changed || data.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (String entry : entryKeys()) {
            for (DynamicObject row : getEntryEntity(entry)) {
                if (bizChanged(row)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether an entry row, or a row of its sub-entries, is changed. */
    private static boolean bizChanged(DynamicObject row) {
        return row.getDataEntityState().isBizChanged() || row.values().values().stream().anyMatch(v -> v instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) v).stream().anyMatch(Model::bizChanged));
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            data.getDataEntityState().setBizChanged(false);
            for (String entry : entryKeys()) {
                getEntryEntity(entry).forEach(Model::clearBizChanged);
            }
        }
    }

    private static void clearBizChanged(DynamicObject row) {
        row.getDataEntityState().setBizChanged(false);
        row.values().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Model::clearBizChanged);
            }
        });
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        data = dataEntity;
    }

    /**
     * Does nothing here, because the model only lives in memory; on the platform this call writes
     * the model's state to the page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public Object getContextVariable(String key) {
        return context.get(key);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }

    public List<String> entryKeys() {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                keys.add(p.getName());
            }
        }
        return keys;
    }
}
