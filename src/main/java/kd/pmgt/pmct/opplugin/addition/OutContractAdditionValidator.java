package kd.pmgt.pmct.opplugin.addition;

import kd.pmgt.pmct.opplugin.validator.ClosedContractValidator;

/**
 * 补充协议提交、审核校验：已结算终结的合同不能再做补充协议
 */
public class OutContractAdditionValidator extends ClosedContractValidator {
}
