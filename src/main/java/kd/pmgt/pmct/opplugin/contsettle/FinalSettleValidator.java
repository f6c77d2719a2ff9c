package kd.pmgt.pmct.opplugin.contsettle;

import kd.pmgt.pmct.opplugin.validator.ClosedContractValidator;

/**
 * 结算终结提交、审核校验：已结算终结的合同不能再次结算终结
 */
public class FinalSettleValidator extends ClosedContractValidator {
}
