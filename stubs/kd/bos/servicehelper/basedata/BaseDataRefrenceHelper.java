// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.host.DataStore;

public class BaseDataRefrenceHelper {

    /** Scans every stored record but the ignored entities' for a reference to one of the records. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityName, Object[] pks,
            List<String> ignoreEntities, Object refEntities, Object option) {
        return DataStore.references(entityName, pks, ignoreEntities);
    }
}
