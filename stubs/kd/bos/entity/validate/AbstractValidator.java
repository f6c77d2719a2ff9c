// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/** A check the host runs on the bills of an operation before its transaction. */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Warning);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errorInfos.add(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(), dataEntity.getDataEntityIndex(),
                0, getClass().getName(), "", message, level));
    }
}
