// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The rows of an entry: each row knows the object that holds it as its parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
