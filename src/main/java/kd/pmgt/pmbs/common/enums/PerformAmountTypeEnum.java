/*
 * Budget performance amount types; each performance record stores the string value, and the budget
 * helper filters on it.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算执行金额类型
 */
public enum PerformAmountTypeEnum {
    CONTRACT("contract"),
    ACTUAL_INCOME("actualincome");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
