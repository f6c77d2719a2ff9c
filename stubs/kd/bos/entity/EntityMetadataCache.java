// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
