/*
 * Stored codes for contract amount control; the settlement validator compares these strings with
 * the contract type's setting.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同金额控制方式
 */
public enum ContractControlEnum {
    NOTCONTROL("0"),
    REMINDCONTROL("1"),
    STRICTCONTROL("2");

    private final String value;

    ContractControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
