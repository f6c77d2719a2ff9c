// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/** Loads copies of whole stored records; the selected field lists are not needed and ignored. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.records(entityName).stream()
                .filter(o -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(o)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Records come back in file order, not pks order, and a repeated key gives its record once.
     */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        Set<String> keys = new HashSet<>();
        for (Object pk : pks) {
            keys.add(DataStore.key(pk));
        }
        return DataStore.records(type.getName()).stream().filter(o -> keys.contains(DataStore.key(o.getPkValue())))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * Gives null when no record has the key.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(new Object[]{pk}, new MainEntityType(entityName));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new MainEntityType(entityName));
    }
}
