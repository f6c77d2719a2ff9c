/*
 * Immutable pair of an error flag and a message returned by the contract validation helpers; the
 * message is empty when there is no error.
 */
package kd.pmgt.pmct.business.model;

/**
 * 合同关联单据校验结果
 */
public class ContractValidateResult {
    private final boolean error;
    private final String msg;

    public ContractValidateResult(boolean error, String msg) {
        this.error = error;
        this.msg = msg;
    }

    public boolean error() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}
