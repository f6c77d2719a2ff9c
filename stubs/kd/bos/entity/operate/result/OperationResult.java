// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

/** The messages an operation adds about itself. */
public class OperationResult {

    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
