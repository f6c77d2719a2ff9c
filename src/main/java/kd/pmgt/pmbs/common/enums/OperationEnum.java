/*
 * Operation keys as strings; only the submit key is defined.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 操作
 */
public enum OperationEnum {
    SUBMIT("submit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
