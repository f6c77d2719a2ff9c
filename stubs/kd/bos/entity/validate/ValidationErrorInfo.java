// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.validate;

/** One message of a validator or of the operation, tied to a bill. */
public class ValidationErrorInfo {

    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String key, Object pkValue, int dataIndex, int rowIndex, String checkId, String title,
                               String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
