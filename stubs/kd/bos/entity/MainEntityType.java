// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity;

import java.util.Map;

import kd.bos.host.DataStore;

/** An entity (form) of the store, known by its name. */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getDisplayName() {
        return DataStore.displayName(name);
    }

    public Map<String, Object> getAllFields() {
        return DataStore.fields(name);
    }
}
