/*
 * Yes and no flag codes, stored as the strings 0 and 1.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 是否
 */
public enum DefaultEnum {
    NO("0"),
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
