// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;

/**
 * A condition "property op value" with the operators "=" and "in". The property may be a dotted path
 * through references and entry collections; a reference compares by its id, and values compare by
 * value whatever their Java type.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public boolean test(DynamicObject record) {
        return matches(record, property.split("\\."), 0);
    }

    private boolean matches(Object current, String[] path, int i) {
        if (current instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) current).stream().anyMatch(row -> matches(row, path, i));
        }
        if (i == path.length) {
            return compare(current);
        }
        return current instanceof DynamicObject && matches(((DynamicObject) current).get(path[i]), path, i + 1);
    }

    private boolean compare(Object leaf) {
        String key = DataStore.key(leaf);
        Collection<?> values;
        if ("in".equals(cp) && value instanceof Collection) {
            values = (Collection<?>) value;
        } else if ("in".equals(cp) && value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if ("in".equals(cp) || "=".equals(cp)) {
            values = Collections.singleton(value);
        } else {
            // Other operators throw in this stub, unlike the platform's QFilter, which also takes
            // comparisons such as ">" and "like".
            throw new UnsupportedOperationException("QFilter operator " + cp);
        }
        return values.stream().anyMatch(v -> DataStore.key(v).equals(key));
    }
}
