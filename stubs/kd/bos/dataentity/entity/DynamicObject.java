// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

/**
 * A record or entry row: a map of property values, its entity type (null for entry rows and inline
 * base data) and the object holding it when it is an entry row. Absent properties read as the
 * host's field defaults.
 */
public class DynamicObject extends DataEntityBase {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v instanceof Date ? DataStore.formatDate((Date) v) : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = values.get(name);
        return v == null || v instanceof Date ? (Date) v : DataStore.parseDate(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = values.get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
