/*
 * Applies the inherited settlement submit check to the expense contract and its settlement entity
 * instead.
 */
package kd.pmgt.pmct.opplugin.validator;

/**
 * 支出合同结算单提交校验：与收入合同结算同一规则，合同取支出合同
 */
public class OutContractSettleValidator extends InContractSettleValidator {

    public OutContractSettleValidator() {
        contractEntity = "pmct_outcontract";
        settleEntity = "pmct_outcontract_settle";
    }
}
