// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

    /** Set by a plug-in to stop the operation. */
    public boolean cancel;
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }
}
