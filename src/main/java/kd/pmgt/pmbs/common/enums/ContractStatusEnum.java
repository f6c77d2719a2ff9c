/*
 * Contract status numbers; ClosedContractValidator matches CLOSED against the status record's
 * number to block operations.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态编码
 */
public enum ContractStatusEnum {
    CLOSED("closed"),
    RUNNING("running");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
