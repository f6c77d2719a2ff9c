/*
 * Payment direction codes; OUT selects the payment-plan wording in contract validation messages.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向
 */
public enum PayDirectionEnum {
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
