/*
 * Bill status codes: B marks submitted but unaudited, C audited; both are used in status filters.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
