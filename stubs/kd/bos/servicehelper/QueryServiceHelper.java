// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Flat rows keyed by the select strings. When a selected or filtered property goes through an entry
 * collection, each matching row of that entry gives one result row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> selects = Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        List<String> paths = Stream.concat(selects.stream(), Arrays.stream(filters).map(QFilter::getProperty))
                .collect(Collectors.toList());
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, null)) {
            // Only the first entry collection named by a select or filter path is split into rows;
            // valueAt reads any other entry from its first row.
            String entry = paths.stream().map(p -> p.split("\\.")[0])
                    .filter(p -> record.get(p) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(record.getDataEntityType());
                    view.getValues().putAll(record.getValues());
                    DynamicObjectCollection one = new DynamicObjectCollection(view);
                    one.add(row);
                    view.set(entry, one);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (Arrays.stream(filters).allMatch(f -> f.test(view))) {
                    DynamicObject row = new DynamicObject(null);
                    selects.forEach(s -> row.set(s, valueAt(view, s)));
                    result.add(row);
                }
            }
        }
        return result;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "", filters).length > 0;
    }

    private static Object valueAt(DynamicObject view, String path) {
        Object current = view;
        for (String name : path.split("\\.")) {
            if (current instanceof DynamicObjectCollection) {
                current = ((DynamicObjectCollection) current).isEmpty() ? null : ((DynamicObjectCollection) current).get(0);
            }
            current = current instanceof DynamicObject ? ((DynamicObject) current).get(name) : null;
        }
        // A selected reference gives its id, not the object.
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }
}
