/*
 * Blocks submit and audit of a bill whose linked contract has a status with the closed number,
 * adding one error per such bill.
 */
package kd.pmgt.pmct.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;

/**
 * 提交、审核校验：单据关联的合同已结算终结（合同状态为已关闭）时不能再提交或审核
 * （结算终结、合同签证、补充协议共用）
 */
public class ClosedContractValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = getOperateKey();
        // Other operations, such as unaudit, are not checked.
        if (!"submit".equals(key) && !"audit".equals(key)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
            // A bill without a contract, or a contract without a status, passes.
            DynamicObject status = contract == null ? null : contract.getDynamicObject("contractstatus");
            // The match is on the status record's number field.
            if (status != null && ContractStatusEnum.CLOSED.getValue().equals(status.getString("number"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同“%s”已结算终结，不能执行此操作。",
                        "ClosedContractValidator_1", "pmgt-pmct-opplugin"), contract.getString("billname")));
            }
        }
    }
}
