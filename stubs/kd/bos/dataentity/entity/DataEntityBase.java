// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
