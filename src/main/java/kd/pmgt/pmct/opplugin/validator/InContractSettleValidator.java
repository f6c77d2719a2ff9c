/*
 * On submit, adds this bill's tax-inclusive settlement amount to those of the contract's other
 * submitted and audited settlements and compares the sum with the contract's tax-inclusive total.
 * The contract type's control setting makes an overrun a warning, an error, or nothing.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 收入合同结算单提交校验：合同已提交、已审核结算单的累计结算含税金额加本次结算含税金额不能超出含税合同总金额
 */
public class InContractSettleValidator extends AbstractValidator {

    /**
     * Protected entity names, so a subclass can run the same check on other contract and
     * settlement entities.
     */
    protected String contractEntity = "pmct_incontract";

    protected String settleEntity = "pmct_incontract_settle";

    @Override
    public void validate() {
        if (!"submit".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject settle = dataEntity.getDataEntity();
            if (settle.getDynamicObject("contract") == null) {
                continue;
            }
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(settle.getDynamicObject("contract").getPkValue(), contractEntity);
            DynamicObject contractType = contract.getDynamicObject("contracttype");
            // Contracts without a type, and open contracts, are not checked.
            if (contractType == null || contract.getBoolean("openedcontract")) {
                continue;
            }
            // Loads the contract type to read its settlement control code.
            String amountControl = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype").getString("ammountcontrolsettle");
            BigDecimal settleAmount = getSettleAmount(contract.getPkValue(), settle);
            // Equal to the total is allowed; only exceeding it applies the control.
            if (settleAmount.compareTo(contract.getBigDecimal("totaloftaxamount")) <= 0) {
                continue;
            }
            // Not-control, or any other code, adds no message.
            if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？", "InContractSettleValidator_1", "pmgt-pmct-opplugin"));
            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。", "InContractSettleValidator_2", "pmgt-pmct-opplugin"));
            }
        }
    }

    // 合同下已提交、已审核结算单的累计结算含税金额，本单尚未在其中时加上本单
    private BigDecimal getSettleAmount(Object contractId, DynamicObject settle) {
        QFilter contractFilter = new QFilter("contract", "=", contractId);
        // Bills in draft are not counted; only submitted and audited ones are.
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
        BigDecimal settleAmount = settle.getBigDecimal("settleoftaxamount");
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, "id,settleoftaxamount", new QFilter[]{contractFilter, statusFilter})) {
            // The bill's own stored row is skipped because its current amount is the starting
            // value; e.g. stored 30 and 50, where 50 is this bill now at 60, gives 60 + 30 = 90.
            settleAmount = row.getLong("id") == settle.getLong("id") ? settleAmount : settleAmount.add(row.getBigDecimal("settleoftaxamount"));
        }
        return settleAmount;
    }
}
