package kd.pmgt.pmct.opplugin.contclaim;

import kd.pmgt.pmct.opplugin.validator.ClosedContractValidator;

/**
 * 合同签证提交、审核校验：已结算终结的合同不能再做签证
 */
public class ContractClaimValidator extends ClosedContractValidator {
}
