/*
 * String codes for the kind of bill a payment plan came from: modification, claim or addition.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 付款计划来源
 */
public enum PayPlanSourceEnum {
    MODIFY("modify"),
    CLAIM("claim"),
    ADDITION("addition");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
