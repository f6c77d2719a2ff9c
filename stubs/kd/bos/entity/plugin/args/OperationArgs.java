// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation key and bills that the host hands each transaction step. */
public class OperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
