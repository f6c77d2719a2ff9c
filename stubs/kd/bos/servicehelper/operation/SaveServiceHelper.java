// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

/** Inserts or replaces records by id; new records and rows get a fresh id. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            DataStore.save(o.getDataEntityType().getName(), o);
        }
        return dataEntities;
    }

    public static Object[] save(MainEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            DataStore.save(type.getName(), (DynamicObject) o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
