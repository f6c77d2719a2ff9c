/*
 * Source code for a contract pay item; only the pay-plan source is defined.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同付款事项来源
 */
public enum ContractPayItemSourceEnum {
    PAYPLAN("payplan");

    private final String value;

    ContractPayItemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
